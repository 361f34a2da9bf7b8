package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import android.content.Context
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.HeaderGenerator
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.M3u8Generator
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

object Playm4u {

    val userAgent = HeaderGenerator.generate(true)

    private fun loadLinks(link: String, referer: String, context: Context, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val out = mutableListOf<LinkPlay>()

        try {
            val html = HttpUtils.executeToString(api.getPage(link, referer))
            val userSlug = RegexUtils.findGroup(link, "\\/([^\\/]+)$", 1)
            val fileId = RegexUtils.findGroup(html, "idfile[^\"]+\"([^\"]+)", 1)
            val userId = RegexUtils.findGroup(html, "idUser[^\"]+\"([^\"]+)", 1)
            val typeEnd = RegexUtils.findGroup(html, "TYPEEND[^']+'([^']+)", 1)
            val domainApi = RegexUtils.findGroup(html, "DOMAIN_API[^']+'([^']+)", 1)
            val domainListRd = RegexUtils.findGroup(html, "DOMAIN_LIST_RD[^\"]+\"([^\"]+)", 1)
            val urlApi = domainApi + userId + "/" + fileId
            val reqBody = "referrer=" + referer + "&typeend=" + typeEnd
            val requestBody = RegexUtils.toMediaType(reqBody)
            val json = HttpUtils.executeToString(api.postPage(urlApi, requestBody))
            val jsonObj = JSONObject(json)
            val type = jsonObj.getInt("type")
            if (type == 1) {
                // Segment start times and segment URLs are assembled into a local playlist
                val tgdr = jsonObj.getDouble("tgdr")
                val v = jsonObj.getInt("v")
                val quality = jsonObj.getString("quality")
                val data = jsonObj.getJSONArray("data")
                val getStart = mutableListOf<Float>()
                val starts = data.getJSONArray(0)
                var i = 0
                while (i < starts.length()) {
                    getStart.add(starts.getDouble(i).toFloat())
                    i++
                }
                val getLinks = mutableListOf<String>()
                val ids = data.getJSONArray(1)
                i = 0
                while (i < ids.length()) {
                    getLinks.add("https://" + domainListRd + "/rdv" + v + "/" + userId + "/" + quality + "/" + ids.getString(i) + ".rd")
                    i++
                }
                val m3u8 = M3u8Generator.getInstance(context).generate(tgdr.toFloat(), getStart, getLinks, "playm4u_" + link.hashCode() + ".m3u8")
                if (m3u8.isNotEmpty()) {
                    val resolution = RegexUtils.parseResolution(quality)
                    out.add(LinkPlay(
                            linkOriginal = m3u8,
                            label = label,
                            quality = resolution,
                            userAgent = userAgent
                    ))
                }
            } else if (type == 2) {
                val m3u8 = jsonObj.getString("data")
                out.add(LinkPlay(
                        linkOriginal = m3u8,
                        label = label,
                        quality = 720,
                        origin = "https://play.playm4u.xyz",
                        userAgent = userAgent
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(out)
        emitter.onComplete()
    }

    @SuppressLint("CheckResult")
    fun parseLinks(context: Context, link: String, label: String, referer: String, callback: LinkPlayListener) {
        val observeable = Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(link, referer, context, label, emitter)
        }

        observeable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { list ->
                            callback.onLinksLoaded(list)
                        },
                        { e ->
                            Logger.logException(Exception(e))
                        })
    }

    private var _api: Playm4uApi? = null
    val api: Playm4uApi get() = synchronized(this){
        if (_api == null){
            val cb = OkHttpClient.Builder()
            cb.addInterceptor(BaseUrlInterceptor("https://play.playm4u.xyz", userAgent))
            cb.addInterceptor(RefererInterceptor("https://play.playm4u.xyz"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            cb.addInterceptor(loggingInterceptor)
            val client = cb.build()
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://play.playoffsite.xyz")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
            _api = retrofit.create(Playm4uApi::class.java)
        }
        _api!!
    }

    interface Playm4uApi {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun postPage(@Url url: String, @Body requestBody: RequestBody, @Header("Origin") referer: String = "https://play.playm4u.xyz"): Call<ResponseBody>
    }
}
