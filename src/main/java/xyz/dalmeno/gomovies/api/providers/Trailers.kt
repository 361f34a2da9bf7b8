/*
 * Gets the direct video address from a trailers.to page. parseLinks runs emitLinks on the io
 * scheduler and delivers the result on the main thread. emitLinks fetches the page through the
 * cached Api, sending a Referer header derived from the caller's referer, then reads the src
 * attribute of the first source element. At most one LinkPlay is produced, always with quality
 * 720. Any failure is logged and an empty list is still emitted.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import java.util.ArrayList

import unnamed.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.jsoup.Jsoup
import retrofit2.Call
import unnamed.Retrofit
import unnamed.GET
import unnamed.Header
import unnamed.Url

import unnamed.Observable
import io.reactivex.ObservableEmitter
import unnamed.AndroidSchedulers
import unnamed.Schedulers

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils

import xyz.dalmeno.gomovies.model.LinkPlay

object Trailers {

    /**
     * Lazily filled by the synchronized getApi and reused for every later request.
     */
    private var cachedApi: Api? = null

    /**
     * Uses the same one-time construction as the other providers, except that BaseUrlInterceptor
     * is given false as its second argument.
     */
    @Synchronized
    fun getApi(): Api {
        val baseUrl = "https://trailers.to"
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()

            builder.addInterceptor(BaseUrlInterceptor(baseUrl, false))
            builder.addInterceptor(RefererInterceptor(baseUrl))

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            builder.addInterceptor(loggingInterceptor)

            cachedApi = Retrofit.Builder().baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.createCallAdapterFactory())
                    .client(builder.build())
                    .build().create(Api::class.java)
        }
        return cachedApi!!
    }

    private fun emitLinks(link: String, referer: String, label: String,
                          emitter: ObservableEmitter<List<LinkPlay>>) {
        val linkPlays = ArrayList<LinkPlay>()
        try {
            // The header receives only what RegexUtils.extractBaseUrl returns for referer, while
            // the emitted link keeps the page URL itself as its referer.
            val html = HttpUtils.executeToString(getApi().fetchPage(link,
                    RegexUtils.extractBaseUrl(referer)))
            // selectFirst gives null when the page has no source element. The call to attr then
            // throws, the catch logs it, and the list stays empty.
            val videoUrl = Jsoup.parse(html).selectFirst("source").attr("src")
            if (videoUrl.isNotEmpty()) {
                // The quality is fixed at 720; nothing in the page is read to set it.
                linkPlays.add(LinkPlay(videoUrl, label, 720, referer = link))
            }
        } catch (ex: Exception) {
            ExceptionLogger.logException(ex)
        }

        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is dropped. The
     * argument order differs from emitLinks, which takes referer before label.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        Observable.create { emitter: ObservableEmitter<List<LinkPlay>> ->
            emitLinks(link, referer, label, emitter)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinksLoaded(it) },
                        { Exception(it).let(ExceptionLogger::logException) })
    }

    /**
     * Retrofit omits the Referer header when referer is null.
     */
    interface Api {

        @GET
        fun fetchPage(@Url url: String,
                      @Header("Referer") referer: String?): Call<ResponseBody>

    }
}
