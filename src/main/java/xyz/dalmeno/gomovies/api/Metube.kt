/*
 * Turns an embed page into at most one HLS playlist link. getApi lazily builds a single shared
 * Retrofit client, and parseLinks runs fetchLinks on the io scheduler and passes the result to the
 * listener on the Android main thread. fetchLinks downloads the page and searches it for an
 * http(s) URL ending in .m3u8. On a match it emits a one-item list carrying cookie, referer and
 * subtitle; otherwise it only completes.
 */
package xyz.dalmeno.gomovies.api

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.CookieHelper
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Metube {
    /**
     * Null until the first getApi call, then reused by every request.
     */
    private var api: Api? = null

    /**
     * Synchronized so concurrent first calls build only one client; later calls just return the
     * cached instance.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://www.metube.id"))
            builder.addInterceptor(RefererInterceptor("https://www.metube.id"))
            val logging = HttpLoggingInterceptor()
            // The logging interceptor is installed but set to NONE, so nothing is logged unless
            // this level is raised.
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)

            api = Retrofit.Builder()
                    .baseUrl("https://www.metube.id")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(linkEmbed: String, label: String, subtitle: String, callback: LinkPlayListener) {
        // fetchLinks catches its own exceptions, so the error consumer only sees failures that
        // escape it.
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(linkEmbed, label, subtitle, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            callback.onLinksLoaded(it)
                        },
                        {
                            Logger.logException(Exception(it))
                        }
                )
    }

    private fun fetchLinks(linkEmbed: String, label: String, subtitle: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // execute() blocks, which is why the work is subscribed on the io scheduler.
            val call = getApi().getPage(linkEmbed).execute()
            // A missing body throws here; the catch logs it and the stream completes with no item.
            val page = call.body()!!
            val html = page.string()
            val mp4 = RegexUtil.findMatch(html, "https?[^\"]+\\.m3u8")
            // With no match nothing is emitted, and the listener is never called, because
            // completion alone does not reach the success consumer.
            if (mp4.isNotEmpty()) {
                val linkPlay = LinkPlay(mp4, label)
                linkPlay.cookie = CookieHelper.instance.getCookie("https://www.metube.id")
                linkPlay.referer = linkEmbed
                linkPlay.subtitle = subtitle
                emitter.onNext(listOf(linkPlay))
            }
        } catch(e: Exception) {
            Logger.logException(e)
        }
        // Reached after success and failure alike, so the stream always terminates after at most
        // one list.
        emitter.onComplete()
    }


    interface Api {
        @GET
        fun getPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
