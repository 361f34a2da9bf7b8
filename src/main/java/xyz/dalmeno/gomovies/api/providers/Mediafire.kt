/*
 * Fetches a file page on the io pool, reads the href of its download button and hands a list of at
 * most one link to the callback on the main thread. getApi builds the Retrofit client on first use
 * under the object's lock. loadLinks runs inside the Observable that parseLinks creates and
 * subscribes to. A failed fetch or parse is logged inside loadLinks and the stream still
 * completes, so the caller gets no list rather than an error.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import unnamed.ApiCall
import unnamed.AndroidSchedulers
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
import unnamed.RegexUtil
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves a mediafire file page into its direct download link. Results go to
 * [MediafireLinksCallback], stream errors to [MediafireErrorLogger].
 */
object Mediafire {

    /**
     * Assigned once by getApi and read only through it, since reading a lateinit field before it
     * is set throws.
     */
    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    /**
     * Synchronized so that two threads calling at once cannot both find the field unset and build
     * two clients.
     */
    @Synchronized
    fun getApi(): Api {
        if (!Mediafire::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            val baseUrl = "https://www.mediafire.com"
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
        return Mediafire.api
    }

    private fun loadLinks(
        link: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // execute() blocks, which is why this runs on the io scheduler. A null body fails the
            // !!, and that exception is logged by the catch below.
            val htmlText = getApi().fetchPage(link).execute().body()!!.string()
            // The download button holds the direct link to the file.
            val linkPlayUrl = HtmlParser.parse(htmlText)
                .select("a#downloadButton")
                .attr("href")
            // An href that does not start with http, including an empty one, emits nothing, and
            // the stream then completes with no value.
            if (linkPlayUrl.startsWith("http")) {
                // The digits before the first "p" of the file name, e.g. "film.720p.mp4" gives
                // 720, or 480 without them.
                val qualityText = RegexUtil.findGroup(linkPlayUrl, "(\\d+)p", 1, "480")
                // The captured group holds only digits, so parseInt fails only on a number too
                // large for Int, which the catch logs.
                emitter.onNext(listOf(LinkPlay(linkPlayUrl, label, Integer.parseInt(qualityText))))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Reached on both the success and the failure path, so the subscriber sees completion once
        // loadLinks returns.
        emitter.onComplete()
    }

    fun parseLinks(
        link: String,
        label: String,
        callback: LinkPlayListener
    ) {
        val onLinks = MediafireLinksCallback(callback)
        Observable.create<List<LinkPlay>> {
            // Nothing runs until subscribe. subscribeOn moves this call to the io pool, and
            // observeOn hands the list to onLinks on the main thread.
            loadLinks(link, label, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLinks(it) }, { MediafireErrorLogger(it) })
    }

}
