package xyz.dalmeno.gomovies.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.Headers
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.Path
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.Retrofit
import unnamed.Schedulers
import xyz.dalmeno.gomovies.model.LinkPlay

object Movcloud {

    fun emitLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val result = mutableListOf<LinkPlay>()
        try {
            val fileId = RegexUtils.findGroup(originalLink.resolvedLink, "embed\\/([^\\/#]+)", 1)
            if (fileId.isNotEmpty()) {
                val json = getApi().getStream(fileId).execute().body()!!.string()
                val array = JSONObject(json).getJSONObject("data").getJSONArray("sources")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val url = item.getString("file")
                    val height = item.getInt("height")
                    result.add(LinkPlay(url, originalLink.label, height, referer = "https://movcloud.net"))
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(result)
        emitter.onComplete()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    private lateinit var api: MovcloudApi

    @Synchronized
    fun getApi(): MovcloudApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor("https://api.movcloud.net"))
                .addInterceptor(RefererInterceptor("https://api.movcloud.net"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl("https://api.movcloud.net")
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(MovcloudApi::class.java)
        }
        return api
    }

    interface MovcloudApi {
        @Headers("origin: https://movcloud.net")
        @GET("/stream/{id}")
        fun getStream(@Path("id") id: String): ApiCall<HttpResponseBody>
    }
}
