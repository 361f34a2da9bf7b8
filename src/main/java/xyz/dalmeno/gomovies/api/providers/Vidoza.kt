/*
 * Expands one existing link into playable links for each resolution. fetchLinks requests the
 * link's resolvedLink, sending its stored referer. It pulls the array after "sourcesCode" out of
 * the page, quotes the keys so it parses as JSON, and makes one LinkPlay for each entry whose src
 * is not empty. The quality comes from parseResolution applied to the entry's res. parseLinks runs
 * this on an I/O thread under a 3-second timeout and delivers the result on the main thread.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import java.util.concurrent.TimeUnit

import org.json.JSONArray

import okhttp3.logging.HttpLoggingInterceptor

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Consumer
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import unnamed.findGroupText
import unnamed.parseResolution

import xyz.dalmeno.gomovies.model.LinkPlay

object Vidoza {

    lateinit var cachedApi: Api

    @get:Synchronized
    val api: Api
        get() {
            if (!::cachedApi.isInitialized) {
                val httpBuilder = OkHttpClient.Builder()
                httpBuilder.addInterceptor(BaseUrlInterceptor("https://vidoza.net"))
                httpBuilder.addInterceptor(RefererInterceptor("https://vidoza.net"))
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.NONE
                httpBuilder.addInterceptor(interceptor)

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://vidoza.net")
                    .addCallAdapterFactory(PlatformExecutor.getCallAdapterFactory())
                    .client(httpBuilder.build())
                    .build()
                cachedApi = retrofit.create(Api::class.java)
            }
            return cachedApi
        }

    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            // The stored referer from the incoming link is sent as the Referer header.
            val response = api.fetchPage(link, originalLink.referer).execute()
            val text = response.body()!!.string()
            // Captures the first bracketed array after "sourcesCode", skipping any characters
            // before "[".
            var codeExp = text.findGroupText("sourcesCode[^\\[]+(\\[.+\\])", 1)
            // The page holds the sources as a JavaScript literal; quote its keys so it parses as JSON
            codeExp = codeExp.replace("src:", "\"src\":")
                .replace("type:", "\"type\":")
                .replace("label:", "\"label\":")
                .replace("res:", "\"res\":")
            val jsonArray = JSONArray(codeExp)
            val arrayLength = jsonArray.length()
            for (i in 0 until arrayLength) {
                val item = jsonArray.getJSONObject(i)
                val src = item.getString("src")
                // Entries with an empty src are skipped rather than producing an unplayable link.
                if (src.isNotEmpty()) {
                    val res = item.getString("res")
                    val quality = parseResolution(res)
                    // The input link's label is reused for every resolution, and the
                    // three-argument constructor sets no referer.
                    links.add(LinkPlay(src, label, quality))
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // Emitted even after an exception, so the listener receives an empty or partial list.
        emitter.onNext(links)
        emitter.onComplete()
    }

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is deliberately not
     * kept.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .timeout(3000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links -> callback.onLinksLoaded(links) },
                Consumer { e -> Logger.logException(Exception(e)) })
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
