/*
 * Resolves a hosted video page into playable stream links. It fetches the page with a referer,
 * unpacks the packed script inside it and reads the sources array out of the unpacked text.
 * parseLinks is the entry point: it runs fetchLinks on an IO thread and hands the list to the
 * listener on the main thread. getApi lazily builds one shared API client on the first request and
 * reuses it afterwards. fetchLinks emits a single list and then completes; the list is empty or
 * partial if a step throws or finds nothing.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Header
import unnamed.Logger
import unnamed.OkHttpClientBuilder
import unnamed.AndroidSchedulers
import unnamed.RefererInterceptor
import unnamed.RetrofitBuilder
import unnamed.PlatformExecutor
import unnamed.Observable
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.findMatch
import unnamed.Schedulers
import unnamed.Unpacker
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Vidtodo {
    private fun fetchLinks(link: String, referer: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            // The non-null assertion throws when body() returns null, and the catch below turns
            // that into an empty result.
            val body = getApi().fetch(link, referer).execute().body()!!
            // The sources are hidden inside a packed eval(function(...)) script
            body.string().findMatch("eval\\(function\\(.+").let { evalCode ->
                if (evalCode.isNotEmpty()) {
                    // Unpacking runs only when the eval script was found; an empty match leaves
                    // links empty.
                    val unpacked = Unpacker(evalCode).unpack()
                    if (unpacked.isNotEmpty()) {
                        // Quote the bare keys so the sources array parses as JSON
                        val source = unpacked.findGroup("sources:(\\[[^\\]]+\\])", 1)
                            .replace("file:", "\"file\":")
                            .replace("label:", "\"label\":")
                        // Example: unpacked text containing sources:[{file:"a.m3u8",label:"720p"}]
                        // becomes [{"file":"a.m3u8","label":"720p"}] after the key quoting, which
                        // JSONArray can parse.
                        JSONArray(source).let { array ->
                            for (i in 0 until array.length()) {
                                array.getJSONObject(i).let { obj ->
                                    val src = obj.getString("file")
                                    val qualityLabel = obj.getString("label")
                                    // The first run of digits in the label sets the quality, e.g.
                                    // "720p" gives 720.
                                    val quality = qualityLabel.findFirstMatch("\\d+", "360").toInt()
                                    // Each source keeps the caller's label and uses the embed page
                                    // itself as its referer.
                                    links.add(LinkPlay(src, label, quality, referer = link))
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged rather than propagated, so whatever was added to links before
            // the error is still emitted.
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }


    /**
     * Assigned only inside getApi; code elsewhere must go through getApi, because reading it
     * before the first call would throw.
     */
    private lateinit var api: VidtodoApi
    /**
     * Synchronized so that concurrent first calls from IO threads build only one client.
     */
    @Synchronized
    private fun getApi(): VidtodoApi {
        if (!this::api.isInitialized) {
            api = OkHttpClientBuilder().apply {
                addInterceptor(BaseUrlInterceptor("https://vidtobo.com"))
                addInterceptor(RefererInterceptor("https://vidtobo.com"))
                addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            }.let {
                RetrofitBuilder()
                        .baseUrl("https://vidtobo.com")
                        .addCallAdapterFactory(PlatformExecutor.create())
                        .client(it.build())
                        .build()
            }.create(VidtodoApi::class.java)
        }
        return api
    }

    /**
     * The argument order differs between the two methods: parseLinks takes label before referer,
     * while fetchLinks takes referer before label. Errors reaching the subscriber are only logged,
     * and the callback is not told about them.
     */
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(link, referer, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { Logger.log(Exception(it)) })
    }

    interface VidtodoApi {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
