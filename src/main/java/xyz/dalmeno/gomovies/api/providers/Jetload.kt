/*
 * Fetches one host page for a LinkPlay on a background thread and pulls a single playable source
 * URL out of the returned HTML. parseLinks wraps fetchLinks in an Observable that runs on the io
 * scheduler and delivers the result to the listener on the main thread. fetchLinks picks GET or
 * POST from the link's method and emits exactly one list, which is empty when the request or the
 * extraction fails. The Retrofit service is built lazily once and shared through the synchronized
 * apiInstance getter.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.RequestBodyHolder
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

internal object Jetload {
    /**
     * Cached service, null until the first apiInstance read; it is read and assigned only inside
     * that synchronized getter.
     */
    private var api: JetloadApi? = null

    private interface JetloadApi {
        @GET
        fun getPage(
                @Url url: String,
                @Header("Referer") referer: String
        ): ApiCall<HttpResponseBody>

        @POST
        fun postPage(
                @Url url: String,
                @Body requestBody: RequestBodyHolder
        ): ApiCall<HttpResponseBody>
    }

    /**
     * Errors that reach the subscriber are only logged and the listener is not called; fetchLinks
     * catches its own exceptions, so the listener normally gets a list.
     */
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded) { throwable -> Logger.log(Exception(throwable)) }
    }

    private fun fetchLinks(originalLink: LinkPlay, emitter: LinkEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            var result: String
            val response: ApiCall<HttpResponseBody>
            val id = originalLink.resolvedLink
            val label = originalLink.label
            // The comparison is case-sensitive: any method other than exactly "get" takes the POST
            // path and sends the link's requestBody.
            if (originalLink.method == "get") {
                response =
                    apiInstance.getPage(id, originalLink.referer)
            } else {
                response = apiInstance.postPage(id, RegexUtils.toRequestBodyHolder(originalLink.requestBody))
            }

            // If the body is null, the !! throws; the catch below turns that into an empty result
            // list.
            response.execute().body()!!.string().also { result = it }
            val link = RegexUtils.findGroup(result, "x_source[^']+'(http[^']+)", 1)
            if (link.isNotEmpty()) {
                // The page URL becomes the referer of the new link, and the original label is
                // kept.
                links.add(LinkPlay(
                    linkOriginal = link,
                    label = label,
                    referer = id
                ))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }

        // This runs after a caught failure too, so the listener sees an empty list rather than an
        // error.
        emitter.onNext(links)
        emitter.onComplete()
    }

    private val apiInstance: JetloadApi
        /**
         * Synchronized so that concurrent io-thread calls build only one client and service.
         */
        @Synchronized
        get() {
            if (api == null) {
                val clientBuilder = OkHttpClientBuilder().apply {
                        addInterceptor(BaseUrlInterceptor("https://jetload.net"))
                        addInterceptor(RefererInterceptor("https://jetload.net"))
                        addInterceptor(HttpLoggingInterceptor().apply {
                            // Level NONE means this interceptor logs nothing.
                            level = HttpLoggingInterceptor.Level.NONE
                        })
                    }
                api = RetrofitBuilder()
                    .baseUrl("https://jetload.net")
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(clientBuilder.build())
                    .build()

                    .create(JetloadApi::class.java)
            }
            return api!!
        }
}
