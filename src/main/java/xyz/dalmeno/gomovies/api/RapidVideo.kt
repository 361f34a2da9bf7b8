/*
 * Resolves a RapidVideo player page into playable links. It fetches the page on the io scheduler,
 * turns each source element of the page's video into a LinkPlay and delivers the list on the main
 * thread. getApi builds the Retrofit client once and reuses it afterwards. Every run emits at most
 * one list and then completes. Results go to RapidVideoLinksHandler and stream errors go to
 * RapidVideoErrorHandler.
 */
package xyz.dalmeno.gomovies.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.HtmlParser
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Schedulers
import unnamed.Url
import unnamed.parseResolution
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves a rapidvideo.com player page ("/e/ID" or "/v/ID") into the video files of its player.
 * Results go to [RapidVideoLinksHandler], stream errors to [RapidVideoErrorHandler].
 */
object RapidVideo {
    private const val BASE_URL = "https://www.rapidvideo.com"

    /**
     * This stays null until the first getApi call builds the client.
     */
    private var api: Api? = null

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    /**
     * The method is synchronized so that concurrent first calls build the client only once.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor(BASE_URL))
            builder.addInterceptor(RefererInterceptor(BASE_URL))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }
        return api!!
    }

    /** Emits the page's <source> files, each with its height (data-res or its title, e.g. "720p"). */
    private fun fetchLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // This is a blocking call, run on the io scheduler that parseLinks sets. A null body
            // makes !! throw, and the catch below handles it.
            val html = getApi().fetchPage(link).execute().body()!!.string()
            val links = mutableListOf<LinkPlay>()
            for (source in HtmlParser.parse(html, link).select("video source[src]")) {
                // "abs:src" resolves a relative path against link, which is the parse base URL;
                // the raw attribute is the fallback.
                val file = source.attr("abs:src").ifEmpty { source.attr("src") }
                // The quality comes from data-res, then title, then label. Whatever is found, e.g.
                // "1080p", goes through parseResolution, and an empty value becomes "720" first.
                val res = source.attr("data-res").ifEmpty { source.attr("title") }.ifEmpty { source.attr("label") }
                links.add(LinkPlay(file, label, res.ifEmpty { "720" }.parseResolution(), referer = link))
            }
            // An empty list is still emitted when the page has no sources. When an exception
            // occurs, no list is emitted at all.
            emitter.onNext(links)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // The stream completes on both paths, so the subscriber is never left waiting.
        emitter.onComplete()
    }

    /**
     * Providers calls this for "rapidvideo" hosts, passing the link's URL and label.
     */
    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RapidVideoLinksHandler(callback), RapidVideoErrorHandler())
    }
}
