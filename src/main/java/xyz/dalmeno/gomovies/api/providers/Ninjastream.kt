package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HttpUtils
import unnamed.Jsoup
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.RequestBody
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Ninjastream {

    private fun loadLinks(link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val out = mutableListOf<LinkPlay>()

        try {
            val resp = api.getPage(link, referer).execute()
            val body = resp.body()!!
            val doc = Jsoup.parse(body.string())
            val csrf = doc.select("meta[name=csrf-token]").attr("content")
            val id = RegexUtils.findGroup(link, "watch\\/([^\\/]+)", 1)
            val json = JSONObject()
            json.put("id", id)
            val data = json.toString()
            val reqBody = RegexUtils.toMediaType(data)
            val resBody =
                    HttpUtils.executeToString(
                            api.postVideo(
                                    requestBody = reqBody,
                                    token = csrf,
                                    referer = link
                            )
                    )
            Logger.log("NINJASTREAM", resBody)
            val getResult = JSONObject(resBody).getJSONObject("result")
            if (getResult.has("mp4")) {
                val getMP4s = getResult.getJSONArray("mp4")
                var i = 0
                while (i < getMP4s.length()) {
                    val mp4 = getMP4s.getJSONObject(i)
                    val url = mp4.getString("url")
                    val labelVal = mp4.getString("label")
                    val resolution = RegexUtils.parseResolution(labelVal)
                    if (url.isNotEmpty()) {
                        out.add(
                                LinkPlay(
                                        linkOriginal = url,
                                        label = label,
                                        quality = resolution,
                                        referer = link
                                )
                        )
                    }
                    i++
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(out)
        emitter.onComplete()
    }

    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        val observeable =
                Observable.create<List<LinkPlay>> { emitter ->
                    loadLinks(link, referer, label, emitter)
                }

        observeable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list -> callback.onLinksLoaded(list) },
                        { e -> Logger.logException(Exception(e)) }
                )
    }

    private var _api: NinjastreamApi? = null
    val api: NinjastreamApi
        get() =
                synchronized(this) {
                    if (_api == null) {
                        val cb = OkHttpClient.Builder()
                        cb.addInterceptor(BaseUrlInterceptor("https://ninjastream.to"))
                        cb.addInterceptor(RefererInterceptor("https://ninjastream.to"))
                        val loggingInterceptor = HttpLoggingInterceptor()
                        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
                        cb.addInterceptor(loggingInterceptor)
                        val client = cb.build()
                        val retrofit =
                                Retrofit.Builder()
                                        .baseUrl("https://ninjastream.to")
                                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                        .client(client)
                                        .build()
                        _api = retrofit.create(NinjastreamApi::class.java)
                    }
                    _api!!
                }

    interface NinjastreamApi {

        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @Headers(
                "x-requested-with: XMLHttpRequest",
                "accept: application/json, text/plain, */*",
                "content-type: application/json;charset=UTF-8"
        )
        @POST("/api/video/get")
        fun postVideo(
                @Body requestBody: RequestBody,
                @Header("x-csrf-token") token: String,
                @Header("Referer") referer: String,
                @Header("Origin") origin: String = "https://ninjastream.to",
        ): Call<ResponseBody>
    }
}
