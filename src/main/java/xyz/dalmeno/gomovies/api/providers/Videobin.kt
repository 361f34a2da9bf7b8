package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RequestBodyHolder
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url
import unnamed.toRequestBody
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Works like Vidcloud9, but the request can be a GET or a POST, and the page lists bare URL
 * strings.
 */
object Videobin {

    lateinit var api: Api

    @Synchronized
    fun provideApi(): Api {
        if (!::api.isInitialized) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://videobin.co"))
            builder.addInterceptor(RefererInterceptor("https://videobin.co"))
            builder.addInterceptor(
                    HttpLoggingInterceptor()
                            .apply { level = HttpLoggingInterceptor.Level.NONE }
            )
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://videobin.co")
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

        @POST
        fun postForm(
                @Url url: String,
                @Body requestBody: RequestBodyHolder
        ): ApiCall<HttpResponseBody>
    }

    fun parseLinks(
            originalLink: LinkPlay,
            callback:LinkPlayListener
    ){
        val observable: Observable<List<LinkPlay>> = Observable.create {
            emitLinks(originalLink, it)
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { links -> callback.onLinksLoaded(links) },
                        { throwable -> Logger.logException(Exception(throwable)) }
                )
    }

    private fun emitLinks(link: LinkPlay, emitter: Emitter<List<LinkPlay>>){
        val linkList = ArrayList<LinkPlay>()
        try {
            // resolvedLink is both the request URL and the referer given to each result.
            val refererLink = link.resolvedLink
            val linkLabel = link.label
            // Only the exact lowercase "get" issues a GET. Any other method posts
            // link.requestBody.
            val response = (if (link.method == "get") {
                provideApi().fetchWithReferer(refererLink, link.referer)
            } else {
                provideApi().postForm(refererLink, link.requestBody.toRequestBody())
            }).execute()
            val body = response.body()!!
            // Skips everything after "sources" up to the first [, then greedily takes text through
            // the last ] on that line. For example, sources = ["a.mp4","b.mp4"] captures
            // ["a.mp4","b.mp4"].
            val extracted = RegexUtil.extractGroup(
                    body.string(),
                    "sources[^\\[]+(\\[.+\\])",
                    1
            )

            val array = JSONArray(extracted)
            for (i in 0 until array.length()) {
                // Array elements are read as plain strings, not as objects with a file key.
                val source = array.getString(i)
                linkList.add(
                        LinkPlay(
                                linkOriginal = source,
                                label = linkLabel,
                                quality = 360,
                                referer = refererLink
                        )
                )
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // This sits outside the try, so the listener always gets a list. It is empty on failure,
        // or holds the entries added before a failure partway through.
        emitter.onNext(linkList)
        emitter.onComplete()
    }
}
