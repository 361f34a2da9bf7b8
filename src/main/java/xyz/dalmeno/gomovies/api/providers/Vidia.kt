package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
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
import unnamed.Unpacker
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Sources sit in a packed eval() script, which is unpacked before the sources array is read.
 */
object Vidia {

    lateinit var api: Api

    @Synchronized
    fun provideApi(): Api {
        if (!::api.isInitialized) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://vidia.tv"))
            builder.addInterceptor(RefererInterceptor("https://vidia.tv"))
            builder.addInterceptor(
                    HttpLoggingInterceptor()
                            .apply { level = HttpLoggingInterceptor.Level.NONE }
            )
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://vidia.tv")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    interface Api {
        @GET
        fun fetchWithReferer(
                @Url url: String,
                @Header("Referer") referer: String?
        ): ApiCall<HttpResponseBody>
    }

    fun parseLinks(
            link : String,
            label: String,
            referer: String,
            callback:LinkPlayListener
    ){
        val observable: Observable<List<LinkPlay>> = Observable.create {
            // emitLinks takes referer before label, the reverse of the parseLinks order.
            emitLinks(link, referer, label, it)
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { links -> callback.onLinksLoaded(links) },
                        { throwable -> Logger.logException(Exception(throwable)) }
                )
    }

    private fun emitLinks(
            link: String,
            referer: String,
            label: String,
            emitter: Emitter<List<LinkPlay>>
    ){
        // Declared outside the try so the list is still emitted when a step fails.
        val linkList = ArrayList<LinkPlay>()
        try {
            val pageBody = provideApi().fetchWithReferer(link, referer).execute().body()!!
            val response = pageBody.string()
            // The sources are hidden inside packed eval() JavaScript
            val packedJs = RegexUtil.findMatch(response, "eval\\(function\\(.+")
            if (packedJs.isNotEmpty()) {
                val evalJs = Unpacker(packedJs).unpack()
                if (evalJs.isNotEmpty()) {
                    val extracted = RegexUtil.extractGroup(
                            evalJs,
                            "sources:(\\[[^\\]]+\\])",
                            1
                    ).replace("file:", "\"file\":")
                            .replace("label:", "\"label\":")

                    val array = JSONArray(extracted)
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val source = obj.getString("file")
                        // Only sources ending in mp4 are kept, so a .m3u8 source is dropped.
                        if (source.endsWith("mp4")) {
                            linkList.add(
                                    LinkPlay(
                                            linkOriginal = source,
                                            label = label,
                                            referer = link
                                    )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Always called, with an empty list when nothing was found or a step failed.
        emitter.onNext(linkList)
        emitter.onComplete()
    }
}
