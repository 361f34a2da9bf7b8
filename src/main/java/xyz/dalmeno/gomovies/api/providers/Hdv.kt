/*
 * Scrapes a watch page for hd and sd stream lists plus a subtitle map, trades each stream name and
 * the hdv_user cookie value for a set of segment ids through a POST, writes those segments into a
 * local m3u8 playlist and emits one LinkPlay per written playlist. parseLinks runs scrapeLinks on
 * the io scheduler and hands each emitted list to the callback on the main thread. scrapeLinks
 * calls emitLinks for hd and then sd with one shared emitter, then completes. The hdv_user cookie
 * must already be stored for baseUrl; without it only completion is signalled. The api client is
 * built once and reused.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import android.content.Context
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.CookieStore
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.M3u8Writer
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

object Hdv {

    /**
     * The same string serves as the Retrofit base url, the referer, the default Origin header and
     * the key for the cookie lookup.
     */
    val baseUrl: String
        get() = "https://hls.hdv.fun"

    /**
     * Only read and written inside the synchronized api getter, which fills it on first use.
     */
    private var cachedApi: Api? = null

    /**
     * The synchronized getter makes the null check and the creation one step, so concurrent
     * callers cannot build two clients.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (cachedApi == null) {
                val clientBuilder = OkHttpClient.Builder().apply {
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    // Logging level NONE means this interceptor records nothing.
                    addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                }
                cachedApi = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
            }
            // Cannot be null here, because the branch above assigns it whenever it was null.
            return cachedApi!!
        }

    /**
     * Needs both the hdv_user cookie and a sub= object in the page before any stream is tried.
     * Exceptions are only logged, and onComplete runs afterwards in every case.
     */
    private fun scrapeLinks(link: String, context: Context, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val html = HttpUtils.executeToString(api.fetchPage(link))
            // Takes the cookie value up to the next semicolon, so "a=1; hdv_user=xyz; b=2" gives
            // "xyz".
            val huv = RegexUtil.findGroup(CookieStore.instance.cookieFor(baseUrl), "hdv_user=([^;]+)", 1)
            if (huv.isNotEmpty()) {
                // The greedy .+ runs to the last closing brace it can reach, not the first one.
                val subs = RegexUtil.findGroup(html, "sub=(\\{.+\\})", 1)
                if (subs.isNotEmpty()) {
                    val hd = RegexUtil.findGroup(html, "hd=(\\[.+\\])", 1)
                    // emitLinks returns early on JSON it cannot parse, so a missing hd list still
                    // lets the sd list run.
                    emitLinks(context, hd, label, huv, subs, emitter)
                    val sd = RegexUtil.findGroup(html, "sd=(\\[.+\\])", 1)
                    emitLinks(context, sd, label, huv, subs, emitter)
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        emitter.onComplete()
    }

    /**
     * Expects subtitles shaped like {fid: {"english": [[x, id], ...]}} and uses the second element
     * of the first english entry, so {"f1":{"english":[["en",42]]}} with fid f1 gives
     * .../vtt1/42.vtt. Any failure is logged and yields "", so the stream is still emitted, just
     * without a subtitle.
     */
    fun buildSubtitleUrl(dataJson: String, fid: String): String {
        return try {
            val data = JSONObject(dataJson)
            val fidData = data.getJSONObject(fid)
            val englishSub = fidData.getJSONArray("english")
            val subId = englishSub.getJSONArray(0).getInt(1).toString()
            "https://sub1.hdv.fun/vtt1/$subId.vtt"
        } catch (e: Exception) {
            Logger.logError(e)
            ""
        }
    }

    /**
     * Scrapes hdv video links and passes each found link to [callback].
     *
     * @param context The context.
     * @param link Watch page url.
     * @param label Label of the link.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(context: Context, link: String, label: String, callback: LinkPlayListener) {
        // The subscription result is ignored. Each onNext from emitLinks reaches the callback as
        // its own one-element list.
        Observable.create<List<LinkPlay>> { emitter -> scrapeLinks(link, context, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) },
                { Logger.logError(Exception(it)) }
            )
    }

    fun emitLinks(
        context: Context,
        streamsJson: String,
        label: String,
        hdvUser: String,
        subtitlesJson: String,
        emitter: Emitter<List<LinkPlay>>
    ) {
        // If the stream list is not valid JSON, nothing is emitted for that list.
        val streams = try {
            JSONArray(streamsJson)
        } catch (e: Exception) {
            Logger.logError(e)
            return
        }

        // A failing stream moves on to the next one, and only the last failure is logged after the
        // loop.
        var lastError: Exception? = null

        for (i in 0 until streams.length()) {
            try {
                val stream = streams.getJSONObject(i)
                // fid is the key into the subtitle map.
                val fid = stream.getString("fid")
                val subtitle = buildSubtitleUrl(subtitlesJson, fid)
                val name = stream.getString("name")
                val res = stream.getString("res")
                val resolution = RegexUtil.parseResolution(res)

                // The POST body is {"hls_name": name, "hdv_user": hdvUser}.
                val postData = JSONObject().apply {
                    put("hls_name", name)
                    put("hdv_user", hdvUser)
                }.toString()

                val requestBody = RegexUtil.toRequestBody(postData)
                val captchaResponse = HttpUtils.executeToString(api.dataM3u8(requestBody))
                Logger.logDebug("HDV", captchaResponse)

                // Segment urls keyed by their index, written to the playlist in index order
                val ggc = JSONObject(captchaResponse).getJSONObject("ggc")
                // Each segment gets a fixed duration of 10, so this list always has as many
                // entries as segmentUrls.
                val ggcBlocks = mutableListOf<Float>()
                val segmentUrls = sortedMapOf<Int, String>()

                ggc.keys().forEach { key ->
                    val segmentUrl = "https://lh3.googleusercontent.com/proxy/${ggc.getString(key)}=s0"
                    // Keys are compared as integers, so "10", "2", "1" are written in the order 1,
                    // 2, 10. A non-numeric key throws and skips the whole stream.
                    segmentUrls[key.toInt()] = segmentUrl
                    ggcBlocks.add(10f)
                }

                // The playlist file is named after the stream, for example hdv_abc.m3u8.
                val m3u8Url = M3u8Writer.from(context).write(
                    21f,
                    ggcBlocks,
                    segmentUrls.values.toList(),
                    "hdv_$name.m3u8"
                )

                // An empty result means no playlist was written, so nothing is emitted for this
                // stream.
                if (m3u8Url.isNotEmpty()) {
                    val link = LinkPlay(
                        linkOriginal = m3u8Url,
                        label = label,
                        quality = resolution,
                        subtitle = subtitle
                    )
                    emitter.onNext(listOf(link))
                }
            } catch (e: Exception) {
                lastError = e
                continue
            }
        }

        lastError?.let { Logger.logError(it) }
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

        /**
         * The POST goes to /captcha under the base url, with a JSON content type and Origin
         * defaulting to baseUrl.
         */
        @Headers("content-type: application/json")
        @POST("/captcha")
        fun dataM3u8(
            @Body requestBody: RequestBody,
            @Header("Origin") origin: String = baseUrl
        ): Call<ResponseBody>
    }
}
