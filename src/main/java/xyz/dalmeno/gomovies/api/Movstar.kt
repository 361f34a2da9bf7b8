package xyz.dalmeno.gomovies.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.JsUnpacker
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Schedulers
import unnamed.Url
import unnamed.extractEvalScript
import unnamed.findFirstMatch
import unnamed.findGroup
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves a movstar.club player page into the files of its JW Player "sources" list, unpacking
 * the player script first when it is packed. Results go to [MovstarLinksCallback], stream errors
 * to [MovstarLinksErrorLogger].
 */
object Movstar {
    private const val BASE_URL = "https://movstar.club"

    private var api: Api? = null

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor(BASE_URL))
            builder.addInterceptor(RefererInterceptor(BASE_URL))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }
        return api!!
    }

    /** Emits one link per source; its height is the first number of the source's label, or 720. */
    private fun fetchLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val html = getApi().fetchPage(link).execute().body()!!.string()
            val packed = html.extractEvalScript()
            val script = if (packed.isEmpty()) html else JsUnpacker(packed).unpack().ifEmpty { html }
            // The list is a JS literal: quote its keys and strings so it parses as JSON
            val sources = script.findGroup("sources\\s*:\\s*(\\[[^\\]]+\\])", 1)
                .replace(Regex("([{,]\\s*)(file|label|type|res|default)\\s*:"), "$1\"$2\":")
                .replace("'", "\"")
            val array = JSONArray(sources)
            val links = mutableListOf<LinkPlay>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                val file = item?.optString("file") ?: array.getString(i)
                val quality = item?.optString("label").orEmpty().findFirstMatch("\\d+", "720").toInt()
                if (file.isNotEmpty()) links.add(LinkPlay(file, label, quality, referer = link))
            }
            emitter.onNext(links)
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { fetchLinks(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(MovstarLinksCallback(callback), MovstarLinksErrorLogger)
    }
}
