package xyz.dalmeno.gomovies.api.providers

import android.util.Base64
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.HeaderGenerator
import unnamed.HttpClientProvider
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.b72
import unnamed.cx2
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.findGroupOrDefault
import unnamed.fp0
import unnamed.jh
import unnamed.o4
import unnamed.p72
import unnamed.parseResolution
import unnamed.q52
import unnamed.q82
import unnamed.rl0
import unnamed.se
import unnamed.ta2
import unnamed.toMediaType
import unnamed.tr1
import unnamed.tu1
import unnamed.xr1
import unnamed.yj
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

object Userload {

    private var api: UserloadApi? = null
    private val userAgent = HeaderGenerator.userAgent(false)

    // Maps each request field to the name of the script variable that holds its value
    private val config = lazy {
        val string = AppConfig.getStringOrDefault("userload", "eyJtb3JvY2NvIjoiZmJjYWJjZmIiLCJteWNvdW50cnkiOiJmYmViYWVhYWVmYmIifQ==")
        val decoded = Base64.decode(string, Base64.DEFAULT)
        val s = String(decoded, yj.UTF_8)
        JSONObject(s)
    }

    val getConfig: JSONObject
        get() = config.value

    @Synchronized
    fun getApi(): UserloadApi {
        if (api == null) {
            val client = HttpClientProvider.builder()
            client.addInterceptor(BaseUrlInterceptor("https://userload.co", userAgent))
            client.addInterceptor(RefererInterceptor("https://userload.co"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val builder = retrofit2.Retrofit.Builder()
            api = builder
                .baseUrl("https://userload.co")
                .addCallAdapterFactory(q82.create())
                .client(client.build())
                .build()
                .create(UserloadApi::class.java)
        }
        return api!!
    }

    fun getLinks(link: String, label: String, referer: String, listener: LinkPlayListener) {
        tr1.create<List<LinkPlay>> { emitter -> loadLinks(link, referer, label, emitter) }.subscribeOn(ta2.io())
            .observeOn(o4.mainThread())
            .subscribe({ listener.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
    }

    private fun loadLinks(link: String, referer: String, label: String, emitter: xr1<List<LinkPlay>>) {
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

        @rl0
        fun fetchPage(@cx2 url: String, @fp0("Referer") referer: String): jh<b72>

        @tu1("/api/request/")
        fun postRequest(@se body: q52, @fp0("Referer") referer: String): jh<b72>
    }

}
