package xyz.dalmeno.gomovies.api.providers

import android.util.Base64
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findFirstMatch
import unnamed.findGroup
import xyz.dalmeno.gomovies.model.LinkPlay

object Vidcloud {

    private var api: VidcloudApi? = null

    @Synchronized
    fun getApi(): VidcloudApi {
        if (api == null) {
            val client = okhttp3.OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://vidcloud.is"))
            client.addInterceptor(RefererInterceptor("https://vidcloud.is"))

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val builder = retrofit2.Retrofit.Builder()
            api = builder
                .baseUrl("https://vidcloud.is")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(VidcloudApi::class.java)
        }
        return api!!
    }

    fun getLinks(link: String, label: String, referer: String, listener: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> loadLinks(link, label, emitter) }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
    }

    private fun loadLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val list = ArrayList<LinkPlay>()
        try {

            val videoId = link.findGroup("v=(.+)", 1)
            if (videoId.isNotEmpty()) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("code", videoId)
                val jsonResponse = getApi().postData(jsonObject, link).execute().body()
                val host = link.findFirstMatch("https?:\\/\\/[^\\/]+")
                // The playlist path comes Base64-encoded
                val mediaList = jsonResponse!!["url"].asString
                val decoded = Base64.decode(mediaList, Base64.DEFAULT)
                val m3u8 = String(decoded, Charsets.UTF_8)

                if (m3u8.contains("hls")) {
                    val content = getApi().fetchPage(host + m3u8, link).execute().body()
                    val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
                    val matcher = pattern.matcher(content!!.string())
                    while (matcher.find()) {
                        val url = host + matcher.group(2)
                        list.add(LinkPlay(url, label, Integer.parseInt(matcher.group(1)), referer = link))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(list)
        emitter.onComplete()
    }

    interface VidcloudApi {

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST("/data")
        fun postData(@Body body: JsonObject, @Header("Referer") referer: String): Call<JsonObject>
    }

}
