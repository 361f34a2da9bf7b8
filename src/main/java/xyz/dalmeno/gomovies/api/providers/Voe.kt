/*
 * Resolves a link description into one HLS stream. It requests the page with GET or POST, pulls
 * the JavaScript sources object out of the response and reads the hls URL and the video height
 * from it. parseLinks runs fetchLinks on an IO thread and delivers the resulting list to the
 * listener on the main thread. getApi lazily builds a single shared client. The emitted list holds
 * at most one link and is empty when any step throws.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.ApiCall
import unnamed.Body
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.OkHttpClientBuilder
import unnamed.AndroidSchedulers
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.findGroup
import unnamed.parseResolution
import unnamed.toRequestBody
import unnamed.RequestBodyHolder
import unnamed.RetrofitBuilder
import unnamed.Observable
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Voe {
    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            // The comparison is exact, so any method other than "get" (including "GET") is sent as
            // a POST with the link's request body.
            val body = if (originalLink.method == "get") {
                getApi().fetch(link, originalLink.referer)
            } else {
                getApi().post(link, originalLink.requestBody.toRequestBody())
            }.execute().body()!!
            // Turn the JavaScript sources object into valid JSON
            body.string().findGroup("sources[^\\{]+(\\{([^\\}]|\\n)+\\})", 1)
                .replace("'", "\"")
                .replace(Regex("\n|\t|\\s"), "")
                .replace(",}", "}")
                .let { JSONObject(it) }.also { obj ->
                    val src = obj.getString("hls")
                    // The \s removal also strips spaces inside values, and the ",}" replace drops
                    // a trailing comma. For example, {'hls':'u','video_height':720,} becomes
                    // {"hls":"u","video_height":720}, and getString then returns the numeric
                    // height as text.
                    val height = obj.getString("video_height")
                    val quality = height.parseResolution()
                    // The resolved link, not the incoming referer, becomes the referer for
                    // playback.
                    links.add(LinkPlay(src, label, quality, referer = link))
                }
        } catch (e: Exception) {
            // Any parse or network failure is logged and leaves links empty.
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }


    private lateinit var api: VoeApi
    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    @Synchronized
    private fun getApi(): VoeApi {
        if (!this::api.isInitialized) {
            api = OkHttpClientBuilder().apply {
                addInterceptor(BaseUrlInterceptor("https://voe.sx"))
                addInterceptor(RefererInterceptor("https://voe.sx"))
                addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            }.let {
                RetrofitBuilder()
                        .baseUrl("https://voe.sx")
                        .addCallAdapterFactory(PlatformExecutor.create())
                        .client(it.build())
                        .build()
            }.create(VoeApi::class.java)
        }
        return api
    }

    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(originalLink, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { Logger.log(Exception(it)) })
    }

    /**
     * fetch sends an explicit Referer header; post passes only the body, with no explicit Referer
     * argument.
     */
    interface VoeApi {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>

        @POST
        fun post(@Url url: String, @Body body: RequestBodyHolder): ApiCall<HttpResponseBody>
    }
}
