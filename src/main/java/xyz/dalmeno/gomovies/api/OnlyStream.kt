/*
 * Scrapes an embed page from the onlystream host and turns its packed player script into a list of
 * playable links. fetchLinks downloads the page, takes the script starting with "eval", unpacks
 * it, reads the sources array and builds one LinkPlay per entry, sharing the caller's label and
 * subtitle and using the embed link as referer. parseLink runs fetchLinks on an IO thread through
 * an Observable and hands the list to the callback on the main thread. The Retrofit Api is built
 * once, on first use, and then reused.
 */
package xyz.dalmeno.gomovies.api

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.GET
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.PackedScriptUnpacker
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.Schedulers
import unnamed.Url
import unnamed.findFirstMatch
import xyz.dalmeno.gomovies.model.LinkPlay

object OnlyStream {
    fun fetchLinks(linkEmbed: String, label: String, subtitle: String, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            // execute() blocks until the response arrives, which is acceptable only because
            // parseLink runs this on the io scheduler.
            val response = getOrCreateApi().fetchPage(linkEmbed).execute()
            // A missing body makes the !! throw, which the catch below only logs.
            val html = response.body()!!.string()
            // Without DOTALL, ".+" stops at the line end, so this takes the rest of the line
            // holding "eval".
            val packed = html.findFirstMatch("eval.+")
            if (packed.isNotEmpty()) {
                val unpacked = PackedScriptUnpacker(packed).unpack()
                if (unpacked.isNotEmpty()) {
                    // The sources list is a JS literal; quote its keys so it parses as JSON
                    val sourcesString = unpacked.findFirstMatch("\\[\\{[^\\[]+\\}\\]").replace("file:", "\"file\":").replace("label:", "\"label\":")
                    // Text that is still not valid JSON throws JSONException here, and the catch
                    // drops the whole list.
                    val sourcesJson = JSONArray(sourcesString)
                    val list = ArrayList<LinkPlay>()
                    for (i in 0 until sourcesJson.length()) {
                        val obj = sourcesJson.getJSONObject(i)
                        val file = obj.getString("file")
                        val linkPlay = LinkPlay(
                                linkOriginal = file,
                                label = label,
                                referer = linkEmbed,
                                subtitle = subtitle)
                        if (obj.has("label")) {
                            // A label of "720p" becomes quality 720; a label that is still not a
                            // plain integer after "p" is removed throws, and no list is emitted.
                            linkPlay.quality = obj.getString("label").replace("p", "").toInt()
                        }
                        list.add(linkPlay)
                    }
                    // The list is emitted only when both the packed script and its unpacked text
                    // are non-empty; otherwise only onComplete below runs.
                    emitter.onNext(list)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        // Runs after any caught exception too, so subscribers never get onError from this method.
        emitter.onComplete()
    }

    /**
     * Set only by getOrCreateApi; reading it directly before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: Api

    /**
     * Synchronized so that threads making the first call at the same time do not each build a
     * separate client.
     */
    @Synchronized
    fun getOrCreateApi(): Api {
        if (!::api.isInitialized) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://onlystream.tv"))
            client.addInterceptor(RefererInterceptor("https://onlystream.tv"))
            val logging = HttpLoggingInterceptor()
            // Level NONE makes this interceptor log nothing.
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://onlystream.tv")
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(client.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    fun parseLink(linkEmbed: String, label: String, subtitle: String, callback: LinkPlayListener) {
        // The create lambda runs once per subscription, so the single subscribe below triggers
        // exactly one fetch.
        val observable = Observable.create { emitter -> fetchLinks(linkEmbed, label, subtitle, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe({
            callback.onLinksLoaded(it)
        }, {
            // fetchLinks catches its own exceptions, so this handler sees only failures outside
            // that block.
            ExceptionLogger.logException(Exception(it))
        })

    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<ResponseBody>
    }
}
