package xyz.dalmeno.gomovies.api.providers

import android.util.Base64
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.HeaderGenerator
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.findGroupOrDefault
import unnamed.parseResolution
import unnamed.toMediaType
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

object Userload {

    private var api: UserloadApi? = null
    private val userAgent = HeaderGenerator.userAgent(false)

    // Maps each request field to the name of the script variable that holds its value
    private val config = lazy {
        val string = AppConfig.getStringOrDefault("userload", "eyJtb3JvY2NvIjoiZmJjYWJjZmIiLCJteWNvdW50cnkiOiJmYmViYWVhYWVmYmIifQ==")
        val decoded = Base64.decode(string, Base64.DEFAULT)
        val s = String(decoded, Charsets.UTF_8)
        JSONObject(s)
    }

    val getConfig: JSONObject
        get() = config.value

    @Synchronized
    fun getApi(): UserloadApi {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://userload.co", userAgent))
            client.addInterceptor(RefererInterceptor("https://userload.co"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val builder = retrofit2.Retrofit.Builder()
            api = builder
                .baseUrl("https://userload.co")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client.build())
                .build()
                .create(UserloadApi::class.java)
        }
        return api!!
    }

    fun getLinks(link: String, label: String, referer: String, listener: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> loadLinks(link, referer, label, emitter) }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
    }

    private fun loadLinks(link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val list = ArrayList<LinkPlay>()

        try {
            val response = getApi().fetchPage(link, referer).execute().body()
            val script = response!!.string().findFirstMatch("eval\\(function\\(.+")

            if (script.isNotEmpty()) {
                val unpackedScript = JsUnpacker(script).unpack()
                val morocco = unpackedScript.findGroup(getConfig.getString("morocco") + "=\"([^\"]+)", 1)
                val myCountry = unpackedScript.findGroup(getConfig.getString("mycountry") + "=\"([^\"]+)", 1)

                if (morocco.isNotEmpty() && myCountry.isNotEmpty()) {
                    val body = "morocco=$morocco&mycountry=$myCountry".toMediaType()
                    val mediaHash = getApi().postRequest(body, referer).execute().body()
                    val mediaUrl = mediaHash!!.string()

                    if (mediaUrl.isNotEmpty()) {
                        val resolution = link.findGroupOrDefault("(4320|2160|1440|1080|720|480|640|576|360|240)p", 1, "720")
                        list.add(LinkPlay(mediaUrl, label, resolution.parseResolution(),
                            referer = "https://userload.co", range = "bytes=0-", userAgent = userAgent))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(list)
        emitter.onComplete()
    }

    interface UserloadApi {

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST("/api/request/")
        fun postRequest(@Body body: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }

}
