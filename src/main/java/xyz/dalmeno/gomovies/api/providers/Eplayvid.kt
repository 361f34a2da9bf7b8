/*
 * Fetches an Eplayvid page with a caller-given Referer and returns the src of its first source
 * element as a single 720 link. parseLinks runs loadLinks on the io scheduler and delivers the
 * list on the main thread. The client is built once by the synchronized apiInstance getter. Any
 * exception during fetch or parsing is logged, and an empty list is emitted instead.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.Call
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Consumer
import unnamed.GET
import unnamed.Header
import unnamed.HtmlParser
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClient
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Retrofit
import unnamed.ResponseBody
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Eplayvid
 */
object Eplayvid {
    lateinit var api: Api

    @get:Synchronized
    val apiInstance: Api
        get() {
            if (!this::api.isInitialized) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(BaseUrlInterceptor("https://eplayvid.com"))
                    .addInterceptor(RefererInterceptor("https://eplayvid.com"))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })

                val retrofit1 = Retrofit.Builder()
                    .baseUrl("https://eplayvid.com")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                api = retrofit1.create(Api::class.java)
            }
            return api
        }

    /**
     * The returned Disposable is dropped, and the suppression hides the lint warning about that.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        // loadLinks takes referer before label, the reverse of parseLinks, so the arguments are
        // reordered here on purpose.
        val observable: Observable<List<LinkPlay>> = Observable.create { emitter ->
            loadLinks(
                link, referer, label, emitter
            )
        }

        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links ->
                callback.onLinksLoaded(links)
            }, Consumer { throwable -> Logger.error(Exception(throwable)) })
    }

    private fun loadLinks(link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            val page = HttpUtils.executeToString(apiInstance.fetchPage(link, referer))
            val linkHtml = HtmlParser.parse(page)
            // If the lookup throws, the catch below logs it and the list stays empty.
            val mediaLink = linkHtml.selectFirst("source").attr("src")
            if (mediaLink.isNotEmpty()) {
                // The quality is fixed at 720 rather than read from the page, and the page link
                // itself becomes the referer.
                links.add(LinkPlay(mediaLink, label, 720, referer = link))
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // This is reached on both paths, so the listener is called once per parseLinks call.
        emitter.onNext(links)
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
