/*
 * Resolves a watch?v= URL into one LinkPlay per HLS quality variant. fetchLinks posts the video
 * code as JSON to /data and base64-decodes the returned "url" field. If the decoded value is an
 * /hls path, it fetches that master playlist relative to the input URL's base and reads each
 * stream entry's height and variant path. getApi builds one shared client with a JSON converter so
 * postData yields a JSONObject. parseLinks runs this on the io scheduler and hands the list,
 * possibly empty, to the listener on the main thread.
 */
package xyz.dalmeno.gomovies.api

import android.util.Base64
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.util.regex.Pattern
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Charsets
import unnamed.Consumer
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.JsonObjectConverterFactory
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.POST
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RequestBodyHolder
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Moplay {
    private var api: Api? = null

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://moplay.org", false))
            builder.addInterceptor(RefererInterceptor("https://moplay.org"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)

            api = Retrofit.Builder()
                    .baseUrl("https://moplay.org")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .addConverterFactory(JsonObjectConverterFactory.create())
                    .client(builder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(url: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(url, label, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    callback.onLinksLoaded(it)
                }, Consumer {
                    Logger.logException(Exception(it))
                })
    }

    private fun fetchLinks(url: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        // Declared outside the try so any links parsed before a failure are still emitted.
        val linkPlays = mutableListOf<LinkPlay>()
        try {
            // Group 1 is the text after watch?v= up to the next & or the end, so
            // ".../watch?v=abc123&t=5" yields "abc123". Trimming first keeps trailing whitespace
            // out of the code.
            val videoId = RegexUtil.matchGroup(url.trim(), "watch\\?v=([^&]+)", 1)
            if (videoId.isNotEmpty()) {
                val params = JSONObject()
                params.put("code", videoId)
                // Sends {"code": videoId}, matching the JSON content-type header declared on
                // postData.
                val rb = RegexUtil.toRequestBody(params.toString())
                val call = getApi().postData(rb, url)
                val obj = call.execute().body()!!
                Logger.log("MOPLAY", obj.toString())
                // A missing "url" field or invalid base64 throws, and the empty list is still
                // emitted.
                val raw = Base64.decode(obj.getString("url"), Base64.DEFAULT)
                val hls = String(raw, Charsets.UTF_8)
                // Only a site-relative /hls path is followed; any other decoded value is just
                // logged and yields no links.
                if (hls.startsWith("/hls")) {
                    val master = RegexUtil.getBaseUrl(url) + hls
                    val body = HttpUtils.executeToString(getApi().getPage(master, url))
                    // Captures the height as group 1 and the next line, the variant path, as group
                    // 2. The height digits must be followed directly by a newline. For example,
                    // "...RESOLUTION=1280x720\n/hls/720.m3u8" gives quality 720 and the link base
                    // + "/hls/720.m3u8".
                    val p = Pattern.compile("#EXT-X-STREAM.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
                    val m = p.matcher(body)
                    while (m.find()) {
                        val quality = m.group(1).toInt()
                        // Variant paths are joined to the same base as the master playlist and
                        // keep the watch URL as referer.
                        val link = RegexUtil.getBaseUrl(url) + m.group(2)
                        val linkPlay = LinkPlay(link, label, quality, referer = url, type = "m3u8")
                        linkPlays.add(linkPlay)
                    }
                }
                Logger.log("MOPLAY", hls)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Emitted unconditionally, so the listener is always called, even with an empty list.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>

        /**
         * Fixed headers mark the request as an XMLHttpRequest JSON post; the referer is supplied
         * per call.
         */
        @POST("/data")
        @Headers("x-requested-with: XMLHttpRequest",
                "content-type: application/json",
                "origin: https://moplay.org")
        fun postData(@Body body: RequestBodyHolder, @Header("Referer") referer: String): ApiCall<JSONObject>
    }
}
