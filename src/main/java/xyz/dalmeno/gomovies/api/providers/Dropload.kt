/*
 * Extracts HLS quality variants from a Dropload page. loadLinks fetches the page and unpacks its
 * packed eval script with JsUnpacker. It reads the sources array from the result and fetches each
 * source's master playlist. Each EXT-X-STREAM-INF entry becomes a LinkPlay whose quality is the
 * vertical resolution. The client is built lazily, the work runs on the io scheduler with the
 * listener on the main thread, and an exception stops the scan but still emits whatever was
 * collected so far.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.JsUnpacker
import unnamed.Call
import unnamed.BaseUrlInterceptor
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
import unnamed.AndroidSchedulers
import unnamed.Consumer
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.regex.Pattern

/**
 * Dropload
 */
object Dropload {

    /**
     * Only the apiInstance getter assigns this.
     */
    lateinit var api: Api

    @get:Synchronized
    val apiInstance: Api
        get() {
            if (!this::api.isInitialized) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(BaseUrlInterceptor("https://dropload.io"))
                    .addInterceptor(RefererInterceptor("https://dropload.io"))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })

                val retrofit1 = Retrofit.Builder()
                    .baseUrl("https://dropload.io")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                api = retrofit1.create(Api::class.java)
            }
            return api
        }

    /**
     * The Disposable is discarded, so the work cannot be cancelled from here.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        val observable: Observable<List<LinkPlay>> = Observable.create { emitter -> loadLinks(originalLink, emitter) }

        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links ->
                callback.onLinksLoaded(
                    links
                )
            }, Consumer { throwable -> Logger.error(Exception(throwable)) })
    }

    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            val originalUrl = originalLink.resolvedLink

            val page = HttpUtils.executeToString(apiInstance.fetchPage(originalUrl))

            // ".+" does not cross a newline, so the match runs from "eval(function(p,a,c,k,e,d)"
            // to the end of that line.
            val eval = RegexUtils.findFirstMatch(page, "eval\\(function\\(p,a,c,k,e,d\\).+")
            if (eval.isNotEmpty()) {
                val evp = JsUnpacker(eval).unpack()
                // Group 1 is the bracketed array. Quoting the file key turns "file:" into
                // "\"file\":" so that JSONArray can read it.
                val sources = RegexUtils.findGroup(evp, "sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                val sourcesJson = JSONArray(sources)
                val srcLen = sourcesJson.length()
                for (i in 0 until srcLen) {
                    val link = sourcesJson.getJSONObject(i).getString("file")
                    // Group 1 is the height from RESOLUTION=WxH, so "1280x720" gives 720. Group 2
                    // is the line after the tag, the variant URI.
                    val mp = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    // The playlist is fetched through Moonmov's API object, not this object's
                    // client.
                    val mpPage = HttpUtils.executeToString(Moonmov.getApi().fetchStreamPage(link))
                    val mpm = mp.matcher(mpPage)
                    while (mpm.find()) {
                        var uL = mpm.group(2)
                        val quality = mpm.group(1).toInt()
                        // Relative URIs are resolved against the source. A bare name takes the
                        // source URL up to its last "/", so "v1.m3u8" under ".../hls/master.m3u8"
                        // becomes ".../hls/v1.m3u8". A path that starts with "/" takes the base
                        // URL from extractBaseUrl.
                        if (!uL.startsWith("http")) {
                            if (!uL.startsWith("/")) uL = RegexUtils.findFirstMatch(link, "http.+\\/") + uL
                            else uL = RegexUtils.extractBaseUrl(link) + uL
                        }
                        // Every variant uses the original page URL as its referer.
                        links.add(LinkPlay(uL, originalLink.label, quality, referer = originalUrl))
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        // The list is emitted after success or after a caught failure alike, with partial results
        // kept.
        emitter.onNext(links)
        emitter.onComplete()
    }

    interface Api {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

    }

}
