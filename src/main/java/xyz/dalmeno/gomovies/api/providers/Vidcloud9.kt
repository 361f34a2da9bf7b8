package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves an embed page to its playable links. The client is built once and shared by all calls.
 */
object Vidcloud9 {

    lateinit var api: Api

    /**
     * Synchronized so that concurrent first calls from io threads build only one client.
     */
    @Synchronized
    fun provideApi(): Api {
        if (!::api.isInitialized) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://vidcloud9.com"))
            builder.addInterceptor(RefererInterceptor("https://vidcloud9.com"))
            builder.addInterceptor(
                    HttpLoggingInterceptor()
                            .apply { level = HttpLoggingInterceptor.Level.NONE }
            )
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://vidcloud9.com")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    fun parseLinks(
            link : String,
            label: String,
            callback:LinkPlayListener
    ){
        val observable: Observable<List<LinkPlay>> = Observable.create {
            emitLinks(link, label, it)
        }
        // emitLinks catches its own exceptions, so failures are logged there rather than in this
        // error handler.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { links -> callback.onLinksLoaded(links) },
                        { throwable -> Logger.logException(Exception(throwable)) }
                )
    }

    private fun emitLinks(link: String, label: String, emitter: Emitter<List<LinkPlay>>){
        try {
            // A null body throws here and is caught below like any other failure.
            val pageBody = provideApi().fetchPage(link).execute().body()!!
            val response = pageBody.string()
            // Quote the keys of the JS sources literal so it parses as JSON
            val extracted = RegexUtil.findGroup(
                    response,
                    "sources:(\\[.+\\])",
                    1,
                    ""
            ).replace("file:", "\"file\":")
                    .replace("type:", "\"type\":")
                    .replace("label:", "\"label\":")
                    .replace("'", "\"")

            Logger.log("VIDCLOUD9", extracted)

            // The greedy match runs to the last ] on the line holding "sources:". For example,
            // {file:'a.m3u8',label:'HD'} becomes {"file":"a.m3u8","label":"HD"}. With no sources
            // literal this throws, and nothing is emitted.
            val array = JSONArray(extracted)
            val linkList = ArrayList<LinkPlay>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // A source without a "file" key throws and discards the whole list.
                val sourceLink = obj.getString("file")
                linkList.add(
                        LinkPlay(
                                linkOriginal = sourceLink,
                                label = label,
                                referer = link
                        )
                )
            }
            // Reached only on success. After any failure only onComplete runs, so the listener is
            // never called.
            emitter.onNext(linkList)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        emitter.onComplete()
    }

}
