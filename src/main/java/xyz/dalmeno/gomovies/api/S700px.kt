/*
 * Scrapes a page on the 720px host for video links. fetchLinks downloads the page, takes the
 * script starting with "eval(", unpacks it, parses the JSON array after "sources:" and builds one
 * LinkPlay per entry with the caller's label and the page link as referer. No quality is set, and
 * the first .srt URL found in the unpacked script becomes the subtitle of every entry. parseLinks
 * runs fetchLinks on an IO thread and delivers the list on the main thread, and the Retrofit Api
 * is built once on first use.
 */
package xyz.dalmeno.gomovies.api

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import unnamed.ApiCall
import unnamed.AndroidSchedulers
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

object S700px {
    fun fetchLinks(link: String, label: String, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val response = getOrCreateApi().fetchPage(link).execute()
            val html = response.body()!!.string()
            // ".+" runs to the end of the line, which can include the closing script tag, so that
            // tag is removed before unpacking.
            val packed = html.findFirstMatch("eval\\(.+").replace("</script>", "")
            // Both the packed and unpacked text are written to the log under the tag "parseLinks".
            ExceptionLogger.log("parseLinks", packed)
            if (packed.isNotEmpty()) {
                val unpacked = PackedScriptUnpacker(packed).unpack(62)
                ExceptionLogger.log("parseLinks", unpacked)
                if (unpacked.isNotEmpty()) {
                    // The lookbehind keeps "sources:" out of the match, and the greedy ".+"
                    // reaches the last "}]" on the line. No key quoting is done here, so the array
                    // must already be valid JSON.
                    val sourcesString = unpacked.findFirstMatch("(?<=sources:)\\[\\{.+\\}\\]")
                    val sources = JSONArray(sourcesString)
                    val list = ArrayList<LinkPlay>()
                    // Matches from "http" or "https" up to ".srt" without crossing a double quote.
                    val subtitle = unpacked.findFirstMatch("https?[^\"]+\\.srt")
                    for (i in 0 until sources.length()) {
                        val obj = sources.getJSONObject(i)
                        val file = obj.getString("file")
                        list.add(LinkPlay(linkOriginal = file,
                                label = label,
                                referer = link,
                                subtitle = subtitle))
                    }
                    emitter.onNext(list)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        // Always reached, even after a caught exception, so the stream completes instead of
        // erroring.
        emitter.onComplete()
    }

    /**
     * Assigned only inside getOrCreateApi; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: Api

    /**
     * Synchronized so that concurrent first calls build a single client.
     */
    @Synchronized
    fun getOrCreateApi(): Api {
        if (!::api.isInitialized) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://720px.net"))
            client.addInterceptor(RefererInterceptor("https://720px.net"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://720px.net")
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(client.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    /**
     * The delivered links carry the subtitle that fetchLinks finds in the page.
     */
    fun parseLinks(link: String, label: String, subtitle: String, callback: LinkPlayListener) {
        val observable = Observable.create { emitter -> fetchLinks(link, label, emitter) }
                .subscribeOn(Schedulers.io())
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinksLoaded(it)
                }, {
                    ExceptionLogger.logException(Exception(it))
                })

    }

    interface Api {

        @GET
        fun fetchPage(@Url url: String): ApiCall<ResponseBody>
    }
}
