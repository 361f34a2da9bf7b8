package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import com.squareup.duktape.Duktape
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroup
import unnamed.parseResolution
import xyz.dalmeno.gomovies.model.LinkPlay

object Uptostream {

    private var api: UptostreamApi? = null

    @Synchronized
    fun getApi(): UptostreamApi {
        if (api == null) {
            val client = okhttp3.OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://uptostream.com"))
            client.addInterceptor(RefererInterceptor("https://uptostream.com"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            val builder = retrofit2.Retrofit.Builder()
            api = builder
                .baseUrl("https://uptostream.com")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(UptostreamApi::class.java)
        }
        return api!!
    }

    @SuppressLint("CheckResult")
    fun getLinks(linkEmbed: String, label: String, listener: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter ->
            parseSources(linkEmbed, label, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onLinksLoaded(it) }, { Logger.logException(Exception(it)) })
    }

    private fun parseSources(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {

        var link = linkEmbed
        try {
            if (link.contains("uptobox"))
                link = link.replace("uptobox", "uptostream")

            var fileCode = link.findGroup("iframe\\/([^\\/]+)", 1)
            if (fileCode.isEmpty())
                fileCode = link.findGroup("([^\\/&=]+)$", 1)

            val data = getApi().fetchSource(fileCode, linkEmbed).execute().body()
            val sources = data!!.getJSONObject("data").getString("sources")
            val duktape = Duktape.create()
            // The sources script is run in Duktape so its array comes back as JSON text
            val json = duktape.use { it.evaluate(sources.replace("let", "var") + "JSON.stringify(sources);") } as String
            val players = JSONArray(json)
            Logger.log("UPTOSTREAM", players.toString())
            val list = ArrayList<LinkPlay>()
            for (i in 0 until players.length()) {
                val item = players.getJSONObject(i)
                val url = item.getString("src")
                val res = item.getString("res")
                val resolution = res.parseResolution()
                list.add(LinkPlay(url, label, resolution))
            }
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onComplete()
    }

    interface UptostreamApi {

        @GET("/api/streaming/source/get?token=null")
        fun fetchSource(@Query("file_code") fileCode: String, @Header("Referer") referer: String): Call<JSONObject>

    }

}
