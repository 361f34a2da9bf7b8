/*
 * Fetches a schoolbalebale2 page and hands its HTML to JuicyCodesParser, which builds the link
 * list. parseLinks runs the work on an IO thread and delivers the result to the listener on the
 * main thread. getApi lazily builds one shared client whose interceptors are set up with the
 * site's address.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor

import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.GET
import unnamed.JuicyCodesParser
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Schoolbalebale2.kt
 * schoolbalebale2 provider
 * use JuicyCodesParser
 */
object Schoolbalebale2 {

    /**
     * Built on the first getApi call, and setting it to null forces a rebuild.
     */
    @JvmField
    var api: Api? = null

    /**
     * Synchronized so that concurrent first calls build the client only once.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val okBuilder = OkHttpClient.Builder()
            okBuilder.addInterceptor(BaseUrlInterceptor("https://schoolbalebale2.club"))
            okBuilder.addInterceptor(RefererInterceptor("https://schoolbalebale2.club"))
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okBuilder.addInterceptor(logging)
            api = Retrofit.Builder().baseUrl("https://schoolbalebale2.club")
                .addCallAdapterFactory(PlatformExecutor.defaultExecutor())
                .client(okBuilder.build())
                .build().create(Api::class.java)
        }
        return api!!;
    }

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> loadLinks(link, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded,
                       { throwable -> Logger.logException(Exception(throwable)) })
    }

    private fun loadLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val html = getApi().fetchPage(link).execute().body()!!.string()
            val linkPlays = JuicyCodesParser.parseLinks(link, label, html)
            // Emitted only when both the fetch and the parse succeed.
            emitter.onNext(linkPlays)
        } catch (e: Exception) {
            // On failure nothing is emitted, so onLinksLoaded is not called at all and the
            // Observable only completes.
            Logger.logException(e)
        }
        emitter.onComplete()
    }


    interface Api {

        /**
         * The link is used as the request URL and is resolved against the base URL if it is
         * relative.
         */
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

    }

}
