/*
 * Resolves a hosting page into one playable link. getApi lazily builds a single shared Api client.
 * loadLinks fetches the page and reads the href of its a#download-url element. parseLinks wraps
 * loadLinks in an Observable whose item reaches the LinkPlayListener. Failures inside loadLinks
 * are logged, not rethrown, so in that case the callback is not called.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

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
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Anonfiles {

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    /**
     * Synchronized so that concurrent first calls build the client only once; the api field is
     * assigned only here and is reused by every later call.
     */
    @Synchronized
    fun getApi(): Api {
        if (!Anonfiles::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            val baseUrl = "https://anonfiles.com"
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            // Level NONE keeps the interceptor in the chain but logs nothing.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return Anonfiles.api
    }

    private fun loadLinks(
        link: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // A null body makes the !! on the next line throw; the catch below logs it.
            val fetchPage = getApi().fetchPage(link).execute()
            val body = fetchPage.body()!!
            val htmlText = body.string()
            val linkPlayUrl = HtmlParser.parse(htmlText)
                .select("a#download-url")
                .attr("href")
            // An empty href means no link was found, so nothing is emitted and only completion
            // follows, and the listener is not called.
            if (linkPlayUrl.isNotEmpty()) {
                // Quality is the digits before "p", with "480" passed as the fallback; for
                // example, ".../movie_720p.mp4" yields "720", which parses to 720.
                val qualityText = RegexUtil.findGroup(linkPlayUrl, "(\\d+)p", 1, "480")
                val quality = Integer.parseInt(qualityText)
                emitter.onNext(listOf(LinkPlay(linkPlayUrl, label, quality)))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Reached both on success and after any caught exception, so the stream completes either
        // way.
        emitter.onComplete()
    }

    fun parseLinks(
        link: String,
        label: String,
        callback: LinkPlayListener
    ) {
        Observable.create<List<LinkPlay>> {
            loadLinks(link, label, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.log(Exception(it))
            })
    }

}
