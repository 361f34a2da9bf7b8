/*
 * Resolves a page into one LinkPlay per HLS variant stream. loadLinks fetches the page with GET or
 * POST, depending on the link's method. It pulls out the script's sources array, turns that into
 * JSON, then downloads each m3u8 master playlist and lists its variants, using their heights as
 * quality. getApi supplies a shared, lazily built client, and parseLinks runs loadLinks inside an
 * Observable that feeds the listener.
 */
package xyz.dalmeno.gomovies.api.providers

import java.net.URL
import java.util.regex.Pattern

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.RequestBodyHolder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Aparat {

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>

        @POST
        fun postPage(@Url url: String, @Body requestBody: RequestBodyHolder): ApiCall<HttpResponseBody>
    }

    /**
     * Lazy initialization under the lock: the first call builds the client, and later calls return
     * the same instance.
     */
    @Synchronized
    fun getApi(): Api {
        if (!Aparat::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            val baseUrl = "https://aparat.cam"
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return Aparat.api
    }

    private fun loadLinks(
        originalLink: LinkPlay,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            // Only the exact string "get" selects GET; any other method value sends a POST with
            // the link's requestBody converted by RegexUtil.toRequestBody.
            val fetchPage = when (originalLink.method) {
                "get" -> {
                    getApi().fetchPage(link).execute()
                }
                else -> {
                    val requestBody = RegexUtil.toRequestBody(originalLink.requestBody)
                    getApi().postPage(link, requestBody).execute()
                }
            }
            val body = fetchPage.body()!!
            val htmlText = body.string()
            // Captures the bracketed array after "sources:" and quotes its bare keys so org.json
            // can parse it; for example, [{file:"u.m3u8",type:"hls"}] becomes
            // [{"file":"u.m3u8","type":"hls"}]. If the "" fallback comes back, JSONArray throws
            // and nothing is emitted.
            val sourcesMap = RegexUtil.findGroup(htmlText, "sources:[^\\[]+(\\[.+\\])", 1, "")
                .replace("file:", "\"file\":")
                .replace("type:", "\"type\":")
            val sourcesArray = JSONArray(sourcesMap)
            val result = ArrayList<LinkPlay>()
            for (i in 0 until sourcesArray.length()) {
                val sourceItem = sourcesArray.getJSONObject(i)
                val linkPlayUrl = sourceItem.getString("file")
                // Sources whose URL lacks "m3u8" are skipped entirely.
                if (linkPlayUrl.contains("m3u8")) {
                    val m3u8UrlFetch = getApi().fetchPage(linkPlayUrl).execute()
                    val m3u8Body = m3u8UrlFetch.body()!!
                    val m3u8Text = m3u8Body.string()
                    // One entry per variant stream: group 1 is the height, group 2 the variant URL
                    val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(m3u8Text)
                    while (matcher.find()) {
                        val url = URL(URL(linkPlayUrl), matcher.group(2)).toString()
                        val quality = matcher.group(1)
                        result.add(LinkPlay(url, label, Integer.parseInt(quality), referer = link))
                    }
                }
            }
            // Emitted once after the loop, possibly empty; an exception on any source discards
            // every entry collected so far.
            emitter.onNext(result)
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(
        originalLink: LinkPlay,
        callback: LinkPlayListener
    ) {
        Observable.create<List<LinkPlay>> {
            loadLinks(originalLink, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.log(Exception(it))
            })
    }

}
