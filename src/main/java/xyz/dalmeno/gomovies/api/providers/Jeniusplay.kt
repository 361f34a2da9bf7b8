/*
 * Takes a LinkPlay whose resolved link contains video/<id>, posts that id and the referer's base
 * url to the player's getVideo endpoint, and reads videoSource from the reply as the master m3u8
 * url. It fetches that playlist through Moonmov's api and turns each variant stream entry into an
 * hls LinkPlay whose quality is the stream height. The result is a single list followed by
 * completion. parseLink runs this on the io scheduler and delivers on the main thread.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.Emitter
import unnamed.Header
import unnamed.Headers
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RequestBody
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.regex.Pattern

object Jeniusplay {

    private var cachedApi: Api? = null

    /**
     * The synchronized getter makes the lazy null check and the creation atomic.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (cachedApi == null) {
                val clientBuilder = OkHttpClient.Builder().apply {
                    addInterceptor(BaseUrlInterceptor("https://jeniusplay.com"))
                    addInterceptor(RefererInterceptor("https://jeniusplay.com"))
                    addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                }
                cachedApi = Retrofit.Builder()
                    .baseUrl("https://jeniusplay.com")
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
            }
            return cachedApi!!
        }

    private fun scrapeLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val linkPlays = mutableListOf<LinkPlay>()

        try {
            val url = originalLink.resolvedLink
            // For example, .../video/abc123 gives abc123.
            val videoId = RegexUtil.findGroup(url, "video\\/([^\\/]+)", 1)

            // The endpoint is built from the link's own base url and passed through @Url as a full
            // address.
            val baseUrl = RegexUtil.extractBaseUrl(url)
            val jsonUrl = "$baseUrl/player/index.php?data=$videoId&do=getVideo"

            val referer = RegexUtil.extractBaseUrl(originalLink.referer)
            // The form body is "hash=<id>&r=<referer base url>".
            val requestBody = RegexUtil.toRequestBody("hash=$videoId&r=$referer")

            // The video page url is sent as the Referer header.
            val response = HttpUtils.executeToString(api.postVideoData(jsonUrl, requestBody, url))

            val jsonObject = JSONObject(response)
            // A missing videoSource throws; the catch logs it, and an empty list is emitted.
            val m3u8Url = jsonObject.getString("videoSource")

            // The playlist is fetched with Moonmov's api, not with this object's.
            val html = HttpUtils.executeToString(Moonmov.getApi().fetchStreamPage(m3u8Url))
            // Group 1 is the height and group 2 is the line after the tag, so
            // "#EXT-X-STREAM-INF:BANDWIDTH=8e5,RESOLUTION=1280x720\nhls/720.m3u8" gives quality
            // 720 and link hls/720.m3u8.
            val regex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
            val matcher = regex.matcher(html)

            while (matcher.find()) {
                var link = matcher.group(2)!!
                val quality = matcher.group(1)!!.toInt()

                // Resolve relative stream paths against the playlist url
                if (!link.startsWith("http")) {
                    link = if (!link.startsWith("/")) {
                        RegexUtil.findFirstMatch(m3u8Url, "http.+\\/") + link
                    } else {
                        "${RegexUtil.extractBaseUrl(m3u8Url)}$link"
                    }
                }

                // Each variant keeps the video page url as its referer.
                linkPlays.add(
                    LinkPlay(
                        linkOriginal = link,
                        label = originalLink.label,
                        quality = quality,
                        referer = url,
                        type = "hls"
                    )
                )
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        // One onNext is always sent, even when the list is empty, followed by completion.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    /**
     * Scrapes jeniusplay m3u8 links and passes them to [callback].
     *
     * @param originalLink [LinkPlay] to parse m3u8 links.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> scrapeLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) },
                { Logger.logError(Exception(it)) }
            )
    }

    interface Api {
        /**
         * The request is marked as XMLHttpRequest, with its target url and Referer supplied per
         * call.
         */
        @Headers("x-requested-with: XMLHttpRequest")
        @POST
        fun postVideoData(
            @Url url: String,
            @Body requestBody: RequestBody,
            @Header("Referer") referer: String
        ): Call<ResponseBody>
    }
}
