/*
 * Extracts direct media links from a Filelions page. It takes the first line that starts with
 * eval(, unpacks it with JsUnpacker, and reads the sources array as JSON. parseLink first checks
 * an AppConfig flag keyed by the link's host name, which defaults to true. When the flag is false,
 * parseLink returns at once and the listener is never called. Otherwise the work runs on the io
 * scheduler, each source becomes a 720 LinkPlay, and a caught exception still leads to an emit of
 * the links gathered so far.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.JsUnpacker
import unnamed.Call
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Consumer
import unnamed.GET
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClient
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.Retrofit
import unnamed.ResponseBody
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * Filelions.
 */
object Filelions {
    /**
     * Only the apiInstance getter assigns this.
     */
    lateinit var api: Api

    /**
     * Synchronized so the first concurrent callers share one lazily built client.
     */
    @get:Synchronized
    val apiInstance: Api
        get() {
            if (!this::api.isInitialized) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(BaseUrlInterceptor("https://filelions.to"))
                    .addInterceptor(RefererInterceptor("https://filelions.to"))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })

                val retrofit1 = Retrofit.Builder()
                    .baseUrl("https://filelions.to")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                api = retrofit1.create(Api::class.java)
            }
            return api
        }

    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        val originalUrl = originalLink.resolvedLink
        // ignore this players
        if (!AppConfig.getBoolean(RegexUtils.extractHostName(originalUrl), true)) return

        // Reached only when the host flag is true or unset.
        val observable: Observable<List<LinkPlay>> = Observable.create { emitter ->
            loadLinks(
                originalUrl, originalLink, emitter
            )
        }

        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links ->
                callback.onLinksLoaded(links)
            }, Consumer { throwable -> Logger.error(Exception(throwable)) })
    }

    private fun loadLinks(url: String, link: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            val page = HttpUtils.executeToString(apiInstance.fetchPage(url))
            // This pattern is looser than Dropload's. Any eval( call counts, up to the end of its
            // line.
            val packed = RegexUtils.findFirstMatch(page, "eval\\(.+")
            if (packed.isNotEmpty()) {
                Logger.debug("Filelions", packed)

                val evp = JsUnpacker(packed).unpack()
                // An empty unpack result skips the JSON step, leaving the list empty.
                if (evp.isNotEmpty()) {
                    // Only the file key is quoted. This yields the same JSON form that Dropload
                    // parses.
                    val sources = RegexUtils.findGroup(evp, "sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                    val sourcesJson = JSONArray(sources)

                    Logger.debug("Filelions", sourcesJson.toString())

                    val srcLen = sourcesJson.length()
                    // Each source gives one link, all with a fixed quality of 720 and the page URL
                    // as referer.
                    for (i in 0 until srcLen) {
                        val mediaLink = sourcesJson.getJSONObject(i).getString("file")
                        links.add(
                            LinkPlay(
                                mediaLink,
                                link.label,
                                720,
                                referer = url
                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        // This is reached both on success and after a caught exception.
        emitter.onNext(links)
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

}
