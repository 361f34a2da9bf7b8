/*
 * Turns one LinkPlay into several playable links, one per quality, by reading a JavaScript array
 * literal embedded in the host page. parseLinks runs fetchLinks on the io scheduler and delivers
 * the list to the listener on the main thread. fetchLinks fetches the page with a GET request,
 * cuts out the bracketed array, and rewrites its unquoted keys and single quotes so that JSONArray
 * can parse it. It then maps each entry to a LinkPlay. The Retrofit service is built lazily once
 * through the synchronized apiInstance getter.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

internal object M4umv {

    private var api: M4umvApi? = null

    private interface M4umvApi {

        @GET
        fun getPage(
                @Url url: String,
                @Header("Referer") referer: String
        ): ApiCall<HttpResponseBody>

    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        // If an error reaches the subscriber, it is only logged and the listener receives nothing.
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(originalLink, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onLinksLoaded) { throwable -> Logger.log(Exception(throwable)) }
    }

    private fun fetchLinks(originalLink: LinkPlay, emitter: LinkEmitter<List<LinkPlay>>) {
        val links: MutableList<LinkPlay> = ArrayList()
        try {
            val url = originalLink.resolvedLink
            val result = apiInstance.getPage(url, originalLink.referer).execute().body()!!.string()
            // The greedy pattern spans from the first opening bracket to the last closing bracket
            // it can reach.
            val linksRegex = RegexUtils.extractMatch(result, "(\\[.+\\])")
            // For example, {file:'a.mp4',label:'1080p'} becomes {"file":"a.mp4","label":"1080p"},
            // which is valid JSON.
            val transformedLinks = linksRegex.replace("file:", "\"file\":")
                    .replace("type:", "\"type\":")
                    .replace("label:", "\"label\":")
                    .replace("'", "\"")
            val linksArray = JSONArray(transformedLinks)
            // If any entry fails to parse, the loop ends in the catch, but the links already added
            // are still emitted.
            for (i in 0 until linksArray.length()) {
                val jsonObject = linksArray.getJSONObject(i)
                val link = jsonObject.getString("file")
                val label = jsonObject.getString("label")
                // The first run of digits in the label gives the quality, e.g. "1080p" gives
                // "1080", which becomes 1080.
                val qualityRegex = RegexUtils.findFirstMatch(label, "\\d+", "720")
                val quality = qualityRegex.toInt()
                links.add(LinkPlay(
                    linkOriginal = link,
                    quality = quality,
                    label = originalLink.label,
                    referer = url
                ))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }

        // This is emitted even after a failure, so the listener receives a possibly empty list.
        emitter.onNext(links)
        emitter.onComplete()
    }

    private val apiInstance: M4umvApi
        /**
         * Synchronized so that parallel calls create only one service.
         */
        @Synchronized
        get() {
            if (api == null) {
                val clientBuilder = OkHttpClientBuilder().apply {
                        addInterceptor(BaseUrlInterceptor("https://m4umv.com"))
                        addInterceptor(RefererInterceptor("https://m4umv.com"))
                        addInterceptor(HttpLoggingInterceptor().apply {
                            level = HttpLoggingInterceptor.Level.NONE
                        })
                    }
                api = RetrofitBuilder()
                    .baseUrl("https://m4umv.com")
                    .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                    .client(clientBuilder.build())
                    .build()

                    .create(M4umvApi::class.java)
            }
            return api!!
        }
}
