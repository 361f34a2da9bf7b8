/*
 * Loads a page at a given link, pulls the first http(s) URL that follows "file: '" out of its
 * HTML, and hands it to a listener as a single LinkPlay on the Android main thread. parseLink runs
 * emitPlayLinks on an IO thread through an RxJava Observable. emitPlayLinks sends its request
 * through the Api that getApi creates once and then caches. Errors are reported and the stream
 * still completes, so the listener is called at most once.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import unnamed.GET
import unnamed.Url
import unnamed.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import unnamed.AndroidSchedulers
import unnamed.Consumer
import unnamed.Schedulers

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.LinkHeaders
import unnamed.LinkPlayListener
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils

import xyz.dalmeno.gomovies.model.LinkPlay

object Yourupload {
    /**
     * Cached Retrofit service; null until the first getApi call, then reused by every later
     * request.
     */
    private var api: Api? = null
    private const val hostUrl = "http://www.yourupload.com"
    /**
     * Synchronized so that concurrent first callers cannot each build a client; all of them share
     * one Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (api != null) return api!!
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(BaseUrlInterceptor(hostUrl))
        clientBuilder.addInterceptor(RefererInterceptor(hostUrl))
        var loggingInterceptor = HttpLoggingInterceptor()
        // Level NONE means the interceptor is in the chain but logs nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
        clientBuilder.addInterceptor(loggingInterceptor)
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(hostUrl)
            .addCallAdapterFactory(PlatformExecutor.create())
            .client(clientBuilder.build())
            .build()
        api = retrofit.create(Api::class.java)
        return api!!
    }
    fun parseLink(link: String, label: String, quality: Int, callback: LinkPlayListener) {
        Observable.create(ObservableOnSubscribe { emitter: ObservableEmitter<List<LinkPlay>> ->
            emitPlayLinks(link, label, quality, emitter)
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { links: List<LinkPlay> -> callback.onLinksLoaded(links) },
                Consumer { throwable: Throwable -> ExceptionLogger.report(Exception(throwable)) }
            )
    }
    private fun emitPlayLinks(link: String, label: String, quality: Int, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = getApi().fetchPage(link).execute()
            // For an unsuccessful response Retrofit leaves body() null, so the !! throws; the
            // catch below reports it.
            val html = response.body()!!.string()
            val videoUrl = RegexUtils.findFirstMatch(html, "(?<=file: ')(https?[^']+)")
            // An empty match emits nothing, and the stream just completes.
            if (videoUrl.isNotEmpty()) {
                val linkPlay = LinkPlay(
                    linkOriginal = videoUrl,
                    label = label,
                    quality = quality,
                    referer = link,
                    customHeaders = LinkHeaders.forHost(hostUrl),
                )
                emitter.onNext(listOf(linkPlay))
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
        // Outside the try, so completion follows success, no match and failure alike.
        emitter.onComplete()
    }
    interface Api {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }
}
