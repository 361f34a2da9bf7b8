/*
 * Turns one Dood page link into a playable media link on a background thread, then hands the
 * resulting list to a listener on the main thread. parseLinks wraps loadLinks in an Observable.
 * loadLinks loads the player page, finds the pass_md5 path in it, calls that path as an
 * XMLHttpRequest from the same host, and passes the returned text and a token to signLink to build
 * the final link. All requests share one client, which the synchronized apiInstance getter builds
 * on first use. Any failure is logged, and a list is still emitted, possibly empty.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.Call
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Consumer
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClient
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.POST
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.Retrofit
import unnamed.RequestBodyHolder
import unnamed.ResponseBody
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import kotlin.math.floor

/**
 * Dood
 */
object Dood {
    /**
     * Only the apiInstance getter assigns this, so reading it directly before that getter has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var api: Api

    /**
     * Because the getter is synchronized, the initialized check and the assignment run under one
     * lock, so concurrent first callers build only one Retrofit client.
     */
    @get:Synchronized
    val apiInstance: Api
        get() {
            if (!this::api.isInitialized) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(BaseUrlInterceptor("https://dood.so"))
                    .addInterceptor(RefererInterceptor("https://dood.so"))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        // Level NONE makes the logging interceptor log nothing.
                        level = HttpLoggingInterceptor.Level.NONE
                    })

                val retrofit1 = Retrofit.Builder()
                    .baseUrl("https://dood.so")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                api = retrofit1.create(Api::class.java)
            }
            return api
        }

    /**
     * The Disposable from subscribe is dropped, so callers cannot cancel the work. The suppression
     * silences lint about that.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        val observable: Observable<List<LinkPlay>> = Observable.create { emitter -> loadLinks(originalLink, emitter) }

        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links ->
                callback.onLinksLoaded(
                    links
                )
            }, Consumer { throwable -> Logger.error(Exception(throwable)) })
    }

    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            val originalUrl = originalLink.resolvedLink
            val tag = originalLink.label
            val firstResponse = if (originalLink.method == "get") {
                // Every "/d/" in the URL becomes "/e/", so a ".../d/abc" link is requested as
                // ".../e/abc". POST links are sent unchanged with the stored form body.
                apiInstance.fetchPage(originalUrl.replace("\\/d\\/".toRegex(), "/e/"), originalLink.referer)
                    .execute()
            } else {
                apiInstance.postForm(originalUrl, RegexUtils.toRequestBody(originalLink.requestBody))
                    .execute()
            }
            // This is the URL of the last request OkHttp made, so it reflects any redirects that
            // were followed.
            val url = firstResponse.raw().request.url.toUrl().toString()
            // redirected
            val response = if (url.contains("/d/")) apiInstance.fetchPage(
                url.replace("\\/d\\/".toRegex(), "/e/"),
                originalLink.referer
            ).execute().also { firstResponse.body()?.close() } else firstResponse

            // Retrofit gives a null body for a non-2xx response, so the !! throws there; the catch
            // below turns that into an empty list.
            val page = response.body()!!.string()
            val passMD5 = RegexUtils.findFirstMatch(page, "\\/pass_md5[^']+")
            Logger.debug("DOOD", passMD5)
            if (passMD5.isNotEmpty()) {
                // Keeps only the scheme and host of the final page URL and appends the pass_md5
                // path, so the request goes to whatever host served the page.
                val passUrl = RegexUtils.findFirstMatch(url, "https?:\\/\\/[^\\/]+") + passMD5

                // The player page URL is sent as the Referer.
                val response2 = apiInstance.fetchAjax(passUrl, url).execute()
                val mediaLink = response2.body()!!.string()

                // Only a body that begins with "http" is treated as a media link; anything else
                // yields no link.
                if (mediaLink.isNotEmpty() && mediaLink.startsWith("http")) {
                    val mediaUrl = signLink(
                        mediaLink,
                        RegexUtils.findGroup(passMD5, "\\/([^\\/]+)$", 1)
                    )
                    links.add(LinkPlay(mediaUrl, tag, referer = url))
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // This runs after both success and a caught failure, so the listener always gets exactly
        // one list.
        emitter.onNext(links)
        emitter.onComplete()
    }

    /**
     * Appends 10 random characters from the 62-character alphabet, then "?token=" with the given
     * token and "&expiry=" with the current epoch milliseconds. Math.random() is below 1, so
     * floor(x * 62) stays within 0..61.
     */
    fun signLink(link: String, token: String): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray()
        val arr = chars.size
        val r = StringBuilder()
        for (i in 0..9) r.append(chars[floor(Math.random() * arr).toInt()])
        return link + r + "?token=" + token + "&expiry=" + System.currentTimeMillis()
    }

    /**
     * fetchAjax differs from fetchPage only by the fixed X-Requested-With header.
     */
    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun postForm(@Url url: String, @Body data: RequestBodyHolder): Call<ResponseBody>

        @Headers("x-requested-with: XMLHttpRequest")
        @GET
        fun fetchAjax(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
