/*
 * Builds a stream address from an embed page by combining three values scraped from its HTML: the
 * host of the embed link, a path template from the srclink script and the video code. parseLinks
 * runs fetchLinkPlay on the io scheduler and delivers the wrapped LinkPlay to the listener on the
 * Android main thread. The Api client is created once, under a lock, and shared by all calls. Any
 * exception during fetching or parsing is logged, and the stream completes without emitting.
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
import xyz.dalmeno.gomovies.model.LinkPlay

object VeryStream {
    /**
     * Lazily created by getApi and cached for the life of the process.
     */
    private var api: Api? = null

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://verystream.com"))
            builder.addInterceptor(RefererInterceptor("https://verystream.com"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://verystream.com")
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(linkEmbed: String, label: String, subtitle: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinkPlay(linkEmbed, subtitle, label, emitter)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ linkPlays ->
                    callback.onLinksLoaded(linkPlays)
                }, { throwable ->
                    Logger.log(Exception(throwable))
                })
    }

    private fun fetchLinkPlay(linkEmbed: String, subtitle: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val source = getApi().fetchPage(linkEmbed).execute().body()!!.string()
            // A caller-supplied subtitle wins. Only when it is empty is the first http(s) address
            // ending in .vtt or .srt taken from the page.
            val subTitle = if (subtitle.isEmpty()) RegexUtils.findFirstMatch(source, "https?[^\"]+(\\.vtt|\\.srt)") else subtitle
            val siteUrl = RegexUtils.findFirstMatch(linkEmbed, "https?:\\/\\/[^\\/]+")
            // Text following `videolink">` up to the next `<`.
            val vidCode = RegexUtils.findFirstMatch(source, "(?<=videolink\\\">)[^\\<]+")
            // The page's srclink script holds the path; its "+...+" part is replaced by the video code
            val partial = RegexUtils.findFirstMatch(source, "(?<=srclink \\=)[^;]+").replace(" ", "").replace("'", "")
            // Example: partial /gettoken/+x+?mime=true with vidCode abc becomes
            // /gettoken/abc?mime=true, then siteUrl is prepended. The greedy .+ spans from the
            // first + to the last +.
            val streamUrl = siteUrl + partial.replace("\\+.+\\+".toRegex(), vidCode)

            val linkPlay = LinkPlayFactory.wrap(LinkPlay(
                    linkOriginal = streamUrl,
                    referer = linkEmbed,
                    subtitle = subTitle,
                    label = label))

            emitter.onNext(linkPlay)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Runs whether or not the try succeeded, so the observable always terminates.
        emitter.onComplete()
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
