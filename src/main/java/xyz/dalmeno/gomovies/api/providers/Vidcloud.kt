package xyz.dalmeno.gomovies.api.providers

import android.util.Base64
import com.google.gson.JsonObject
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.b72
import unnamed.cx2
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.fp0
import unnamed.jh
import unnamed.ms1
import unnamed.o4
import unnamed.p72
import unnamed.q82
import unnamed.rl0
import unnamed.se
import unnamed.ta2
import unnamed.tr1
import unnamed.tu1
import unnamed.un0
import unnamed.xr1
import unnamed.yj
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
                .addCallAdapterFactory(q82.create())
                .addConverterFactory(un0.create())
                .client(client.build())
                .build()
                .create(VidcloudApi::class.java)
        }
        return api!!
    }

    fun getLinks(link: String, label: String, referer: String, listener: LinkPlayListener) {
        tr1.create<List<LinkPlay>> { emitter -> loadLinks(link, label, emitter) }.subscribeOn(ta2.io())
            .observeOn(o4.mainThread())
            .subscribe({ listener.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
    }

    private fun loadLinks(link: String, label: String, emitter: xr1<List<LinkPlay>>) {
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
                val m3u8 = String(decoded, yj.UTF_8)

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

        @rl0
        fun fetchPage(@cx2 url: String, @fp0("Referer") referer: String): jh<b72>

        @tu1("/data")
        fun postData(@se body: JsonObject, @fp0("Referer") referer: String): jh<JsonObject>
    }

}
