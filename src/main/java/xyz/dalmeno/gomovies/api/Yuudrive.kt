/*
 * Resolves a stream through three chained requests. The first fetches the given page. The second
 * fetches the embed page named by the input inside its div#embedvid. The third is an
 * XMLHttpRequest-style call whose whole response body is the stream address. parseLinks runs this
 * chain on the io scheduler and passes the wrapped result to the listener on the main thread. Any
 * failing step, such as a missing element, a missing body or no regex match, is logged and ends
 * the stream without items.
 */
package xyz.dalmeno.gomovies.api

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HtmlParser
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

object Yuudrive {
    /**
     * Built once by getApi, then shared by every request in the chain.
     */
    private var api: Api? = null

    /**
     * The lock keeps parallel first calls from creating separate clients.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://yuudrive.me"))
            builder.addInterceptor(RefererInterceptor("https://yuudrive.me"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://yuudrive.me")
                    .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinkPlay(link, label, emitter)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ linkPlays ->
                    callback.onLinksLoaded(linkPlays)
                }, { throwable ->
                    Logger.log(Exception(throwable))
                })
    }

    private fun fetchLinkPlay(link: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val source = getApi().fetchPage(link).execute().body()!!.string()
            val doc = HtmlParser.parse(source)
            // selectFirst gives null when the page has no div#embedvid, and !! then throws into
            // the catch.
            val div = doc.selectFirst("div#embedvid")!!
            // The embed address is stored in the value attribute of the first input inside that
            // div.
            val linkEmbed = div.selectFirst("input")!!.attr("value")
            // The page from the first request is sent as the Referer for the embed request.
            val source2 = getApi().fetchPageWithReferer(linkEmbed, link).execute().body()!!.string()
            // The embed page passes the address of the stream request to get('...')
            val partial1 = RegexUtils.findGroup(source2, "get\\('(.+)'", 1)
            // The embed page is sent as the Referer, and the entire response text is used
            // unchanged as the stream URL.
            val streamUrl = getApi().fetchAjax(partial1, linkEmbed).execute().body()!!.string()

            val linkPlay = LinkPlayFactory.wrap(LinkPlay(
                    linkOriginal = streamUrl,
                    referer = linkEmbed,
                    label = label))

            emitter.onNext(linkPlay)
            emitter.onComplete()
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Also reached after the catch, so a failed chain still completes the observable.
        emitter.onComplete()
    }

    /**
     * fetchPage adds no headers of its own. The other two methods attach the Referer passed in by
     * the caller, and fetchAjax also sends X-Requested-With.
     */
    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>

        @GET
        fun fetchPageWithReferer(@Url url: String, @Header("Referer") ref: String): ApiCall<HttpResponseBody>

        @GET
        @Headers("X-Requested-With: XMLHttpRequest")
        fun fetchAjax(@Url url: String, @Header("Referer") ref: String): ApiCall<HttpResponseBody>
    }
}
