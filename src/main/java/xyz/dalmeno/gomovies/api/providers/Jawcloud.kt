/*
 * Fetches a jawcloud page and finds every download_video('id','mode','hash') call in it. For each
 * call it requests the matching download page and takes the href of the link inside div.otherBtn
 * as a playable url. All results are collected and emitted once as a single list, followed by
 * completion. parseLinks runs the scrape on the io scheduler and delivers the list on the main
 * thread. The api client is built once behind a synchronized getter.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.Emitter
import unnamed.GET
import unnamed.HtmlParser
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.regex.Pattern

object Jawcloud {

    private var cachedApi: Api? = null

    /**
     * The synchronized getter keeps concurrent callers from creating two clients.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (cachedApi == null) {
                val clientBuilder = OkHttpClient.Builder().apply {
                    addInterceptor(BaseUrlInterceptor("https://jawcloud.co"))
                    addInterceptor(RefererInterceptor("https://jawcloud.co"))
                    addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                }
                cachedApi = Retrofit.Builder()
                    .baseUrl("https://jawcloud.co")
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
            }
            return cachedApi!!
        }

    /**
     * An exception stops the scan, but links already found are still emitted; if none were found,
     * an empty list is emitted.
     */
    private fun scrapeLinks(link: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        val linkPlays = mutableListOf<LinkPlay>()

        try {
            // body()!! throws when the response has no body, and the catch below handles it.
            val html = api.fetchPage(link).execute().body()!!.string()
            // Three quote-delimited groups, so download_video('abc','n','h1' gives id abc, mode n
            // and hash h1, which become .../dl?op=download_orig&id=abc&mode=n&hash=h1.
            val regex = Pattern.compile("download_video\\('([^']+)','([^']+)','([^']+)")
            val matcher = regex.matcher(html)

            while (matcher.find()) {
                val id = matcher.group(1)
                val mode = matcher.group(2)
                val hash = matcher.group(3)
                val downloadLink = "https://jawcloud.co/dl?op=download_orig&id=$id&mode=$mode&hash=$hash"

                // One extra request is made per match, one after another on the same thread.
                val linkResponse = api.fetchPage(downloadLink).execute().body()!!.string()
                val document = HtmlParser.parse(linkResponse)
                val videoLink = document.select("div.otherBtn").select("a").attr("href")

                if (videoLink.isNotEmpty()) {
                    // Mode "n" maps to 720; every other mode maps to 360.
                    val resolution = if (mode == "n") 720 else 360
                    linkPlays.add(LinkPlay(videoLink, label, resolution))
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        // Exactly one onNext is sent, then completion, whether the scrape succeeded or not.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    /**
     * Scrapes jawcloud download links and passes them to [callback].
     *
     * @param link Watch page url.
     * @param label Label of the link.
     */
    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        // The callback receives the whole list in a single call.
        Observable.create<List<LinkPlay>> { emitter -> scrapeLinks(link, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) },
                { Logger.logError(Exception(it)) }
            )
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }
}
