/*
 * Extracts the video variants of an ok.ru page into LinkPlay entries. The page html is fetched
 * through one lazily built Api, and the player options are read from the OKVideo element's
 * data-options attribute. The metadata string inside those options is parsed as a second JSON
 * document, whose videos array lists the files. Each entry carries the page url as referer and the
 * current ok.ru cookie. parseLinks runs this on the io scheduler and delivers the list to the
 * listener on the main thread.
 */
package xyz.dalmeno.gomovies.api.okru

import okhttp3.logging.HttpLoggingInterceptor

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONObject

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.CookieProvider
import unnamed.GET
import unnamed.HtmlParser
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object OkRu {

    private var cachedApi: Api? = null

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<ResponseBody>
    }

    /**
     * The synchronized getter ensures that only one Api is built even when threads race on first
     * access; later reads reuse cachedApi.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (cachedApi == null) {
                val baseUrl = "https://ok.ru"
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE
                val client = OkHttpClientBuilder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(logging)
                    .build()

                val retrofitOkRu = RetrofitBuilder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(client)
                    .build()

                cachedApi = retrofitOkRu.create(Api::class.java)
            }
            return cachedApi!!
        }

    private fun fetchLinks(url: String, name: String, sub: String, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val response = api.fetchPage(url).execute()
            val html = response.body()!!
            val doc = HtmlParser.parse(html.string())
            val dataStr = doc.select("div[data-module=OKVideo]").attr("data-options")
            // The attribute holds HTML-escaped JSON, so entities such as &quot; must be unescaped
            // before parsing.
            val decode = StringEscapeUtils.unescapeHtml4(dataStr)
            val options = JSONObject(decode)
            // metadata is itself a JSON string nested in flashvars, which is why it is parsed a
            // second time below.
            val metadata = options.getJSONObject("flashvars").getString("metadata")
            val metadataObj = JSONObject(metadata)
            val videos = metadataObj.getJSONArray("videos")
            val list = mutableListOf<LinkPlay>()

            for (i in 0 until videos.length()) {
                val video = videos.getJSONObject(i)
                val quality: Int
                val label = video.getString("name")
                val file = video.getString("url")
                // Maps the player's size names to heights; for example, "sd" gives 480, and any
                // unknown name falls back to 720.
                quality = when (label) {
                    "mobile", "lowest" -> 240
                    "low" -> 320
                    "sd" -> 480
                    "hd" -> 720
                    "full" -> 1080
                    else -> 720
                }
                // The cookie is read again for each entry as it is built.
                list.add(LinkPlay(file, label = name, quality = quality, referer = url, cookie = CookieProvider.getCookie("https://ok.ru"), subtitle = sub))
            }
            // Emitted only when the whole page parses. Any exception skips this line, so the
            // listener gets no call and only completion follows.
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, subtitle: String, callback: LinkPlayListener) {
        val observable = Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(linkEmbed, label, subtitle, emitter)
        }
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinksLoaded(links)
            }, {
                // Reached only for errors outside fetchLinks, since fetchLinks catches its own;
                // the listener is not called in that case.
                Logger.logException(Exception(it))
            })
    }
}
