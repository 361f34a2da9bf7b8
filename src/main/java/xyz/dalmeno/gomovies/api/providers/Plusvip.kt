/*
 * Fetches a player page on the io pool and cuts the sources array out of its script. It rewrites
 * that array into JSON and turns each entry with a non-empty file into a LinkPlay that keeps the
 * caller's label. The resulting list goes to the callback on the main thread. getApi builds the
 * client once under the object's lock. loadLinks catches nothing, so a failed fetch, a missing
 * array or malformed JSON ends the stream in the error handler.
 */
package xyz.dalmeno.gomovies.api.providers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Resolves a plusvip player page, whose JW Player setup lists the files. Results go to
 * [PlusvipLinksCallback]; errors are dropped by [PlusvipErrorIgnorer].
 */
object Plusvip {

    private const val baseUrl = "https://plusvip.net"

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
                .create(Api::class.java)
        }
        return api
    }

    /**
     * The sources literal has unquoted keys, quoted here so it parses as JSON; the quality comes
     * from each source's label ("720p" gives 720). A page without it fails into the error handler.
     */
    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val link = originalLink.resolvedLink
        val html = HttpUtils.executeToString(getApi().fetchPage(link, originalLink.referer))
        // The group runs from the first '[' after "sources:" to the next ']', so the array must
        // contain no ']' of its own. Worked example: [{file:'a.m3u8',label:'720p'}] becomes
        // [{"file":"a.m3u8","label":"720p"}].
        val sources = RegexUtil.findGroup(html, "sources\\s*:\\s*(\\[[^\\]]+\\])", 1)
            .replace("file:", "\"file\":")
            .replace("label:", "\"label\":")
            .replace("type:", "\"type\":")
            .replace("'", "\"")
        // Throws JSONException on text that still is not valid JSON after the rewrite, and that
        // exception ends the stream as an error.
        val array = JSONArray(sources)
        val links = ArrayList<LinkPlay>()
        for (i in 0 until array.length()) {
            val source = array.getJSONObject(i)
            val file = source.getString("file")
            // Entries whose file is empty are skipped, not turned into links.
            if (file.isNotEmpty()) {
                // A source without a label is parsed as if it were labelled 720.
                val quality = RegexUtil.parseResolution(source.optString("label", "720"))
                // Each link keeps the player page, not the caller's referer, as its own referer.
                links.add(LinkPlay(file, originalLink.label, quality, referer = link))
            }
        }
        // The list is emitted even when no entry had a file.
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
        val onLinks = PlusvipLinksCallback(callback)
        Observable.create<List<LinkPlay>> { loadLinks(originalLink, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLinks(it) }, { PlusvipErrorIgnorer(it) })
    }
}
