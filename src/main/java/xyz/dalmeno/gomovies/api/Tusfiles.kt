/*
 * Resolves one playable stream from an embed page on a single fixed host. parseLink runs
 * fetchLinkPlay on the io scheduler. fetchLinkPlay downloads the page through the lazily built
 * Api, takes the quoted address after `file: "` and emits it wrapped by LinkPlayFactory. The
 * listener receives the emitted value on the Android main thread. Errors inside fetchLinkPlay are
 * only logged, so the stream then completes with no items and the listener is never called.
 */
package xyz.dalmeno.gomovies.api

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayFactory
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
import unnamed.UrlUtils
import xyz.dalmeno.gomovies.model.LinkPlay

object Tusfiles {
    /**
     * Null until the first getApi call builds it; the same instance is reused afterwards.
     */
    private var api: Api? = null

    /**
     * Synchronized so that concurrent first calls from io threads build only one client and Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://tusfiles.com"))
            builder.addInterceptor(RefererInterceptor("https://tusfiles.com"))
            val logging = HttpLoggingInterceptor()
            // Level NONE keeps the interceptor in the chain but writes no request or response
            // data.
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://tusfiles.com")
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api!!
    }

    fun parseLink(linkEmbed: String, label: String, subtitle: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinkPlay(linkEmbed, label, subtitle, emitter)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ linkPlays ->
                    callback.onLinksLoaded(linkPlays)
                }, { throwable ->
                    Logger.log(Exception(throwable))
                })
    }

    private fun fetchLinkPlay(linkEmbed: String, label: String, subtitle: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // A blocking execute is acceptable because this runs on the io scheduler. A missing
            // body makes !! throw, which the catch turns into a log entry and an empty result.
            val source = getApi().fetchPage(linkEmbed).execute().body()!!
            val streamUrl = RegexUtils.findFirstMatch(source.string(), "(?<=file: \")[^\"]+")
            val streamSiteUrl = UrlUtils.baseUrl("https://tusfiles.com")

            val linkPlay = LinkPlayFactory.wrap(LinkPlay(
                    linkOriginal = streamUrl,
                    label = label,
                    referer = linkEmbed,
                    origin = streamSiteUrl,
                    subtitle = subtitle))

            emitter.onNext(linkPlay)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Reached after both success and the catch, so subscribers always see completion, even
        // when nothing was emitted.
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
