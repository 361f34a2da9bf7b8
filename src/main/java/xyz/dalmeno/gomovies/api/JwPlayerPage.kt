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
 * A video host's player page whose JW Player "sources" list names the files, the player script
 * being packed or not; its requests go where the config points the host ([BaseUrlInterceptor]).
 */
class JwPlayerPage(private val baseUrl: String) {

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    private val api: Api by lazy {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(BaseUrlInterceptor(baseUrl))
        builder.addInterceptor(RefererInterceptor(baseUrl))
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(logging)
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(PlatformExecutor.create())
            .client(builder.build())
            .build()
            .create(Api::class.java)
    }

    /** The page's links, resolved on the io scheduler and delivered on the main thread. */
    fun links(link: String, label: String): Observable<List<LinkPlay>> =
        Observable.create<List<LinkPlay>> { fetchLinks(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /** Emits one link per source; its height is the first number of the source's label, or 720. */
    private fun fetchLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val html = api.fetchPage(link).execute().body()!!.string()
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
}
