/*
 * Turns a supervideo.tv embed page into playable LinkPlay entries, one for each HLS variant.
 * parseLinks runs emitLinks on the io scheduler and passes the result to the listener on the main
 * thread. emitLinks fetches the page through the Api that getApi builds once and caches. It
 * unpacks the first packed eval script, reads that script's sources array as JSON, then downloads
 * each source's master playlist through Moonmov's Api to read its variant lines. Failures inside
 * emitLinks are logged and the list gathered so far is still emitted, possibly empty, instead of
 * an error.
 */
package xyz.dalmeno.gomovies.api.providers

import java.util.ArrayList
import java.util.regex.Pattern

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import unnamed.Retrofit
import unnamed.GET
import unnamed.Url

import unnamed.Observable
import io.reactivex.ObservableEmitter
import unnamed.AndroidSchedulers
import unnamed.Schedulers

import unnamed.OkHttpClient
import okhttp3.ResponseBody

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.PackerUnpacker

import xyz.dalmeno.gomovies.model.LinkPlay

object Supervideo {

    /**
     * Built on the first getApi call and reused after that. It is only read or written inside the
     * synchronized getApi.
     */
    private var cachedApi: Api? = null

    /**
     * Synchronized so that concurrent first calls from io threads build a single client.
     * Interceptors run in the order added: base URL, then Referer, then logging, which logs
     * nothing at Level.NONE.
     */
    @Synchronized
    fun getApi(): Api {
        val baseUrl = "https://supervideo.tv"
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()

            builder.addInterceptor(BaseUrlInterceptor(baseUrl))
            builder.addInterceptor(RefererInterceptor(baseUrl))

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            builder.addInterceptor(loggingInterceptor)

            cachedApi = Retrofit.Builder().baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.createCallAdapterFactory())
                    .client(builder.build())
                    .build().create(Api::class.java)
        }
        return cachedApi!!
    }

    private fun emitLinks(link: String, label: String,
                          emitter: ObservableEmitter<List<LinkPlay>>) {
        val linkPlays = ArrayList<LinkPlay>()
        try {
            val html = HttpUtils.executeToString(getApi().fetchPage(link))
            // Only the first packed eval(function(p,a,c,k,e,d) script is taken, and .+ stops at
            // the end of the line, so the whole script must sit on one line.
            val packedScript = RegexUtils.findFirstMatch(html,
                    "eval\\(function\\(p,a,c,k,e,d\\).+")

            // Without a packed script, nothing is parsed and an empty list is emitted.
            if (packedScript.isNotEmpty()) {
                val unpackedScript = PackerUnpacker(packedScript).unpack()
                // The sources value is a JavaScript literal with unquoted keys, and quoting file:
                // makes it JSON, e.g. [{file:"a.m3u8"}] becomes [{"file":"a.m3u8"}]. The group
                // ends at the first ']'.
                val sources = RegexUtils.findGroup(unpackedScript,
                        "sources:(\\[[^\\]]+\\])", 1)
                        .replace("file:", "\"file\":")
                val jsonArray = JSONArray(sources)

                for (i in 0 until jsonArray.length()) {
                    val url = jsonArray.getJSONObject(i).getString("file")
                    // Only variant lines that carry RESOLUTION=WxH match. Group 1 is the height
                    // and group 2 is the URI on the following line.
                    val patternByStreamInf =
                            Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    // Each playlist is fetched through Moonmov's Api, with its own client, not
                    // through this object's Api.
                    val linkApi = Moonmov.getApi()
                    val matcher = patternByStreamInf.matcher(HttpUtils.executeToString(
                            linkApi.fetchStreamPage(url)))
                    while (matcher.find()) {
                        var linkExtracted: String = matcher.group(2)
                        val resolution: String = matcher.group(1)
                        // Variant URIs may be absolute, host-relative or relative to the playlist
                        if (!linkExtracted.startsWith("http")) {
                            linkExtracted = when {
                                !linkExtracted.startsWith("/") -> {
                                    RegexUtils.findFirstMatch(url, "http.+\\/") + linkExtracted
                                }
                                else -> {
                                    RegexUtils.extractBaseUrl(url) + linkExtracted
                                }
                            }
                        }

                        // The height becomes the quality, e.g. 1280x720 gives 720. toInt cannot
                        // fail here because the group matched only digits. The embed page is kept
                        // as referer.
                        linkPlays.add(LinkPlay(linkExtracted, label, resolution.toInt(), referer = link))
                    }
                }
            }
        } catch (ex: Exception) {
            ExceptionLogger.logException(ex)
        }

        // onComplete follows onNext, so the success callback in parseLinks fires once for each
        // call.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        // The Disposable is dropped, so a started load cannot be cancelled. Errors reaching
        // onError are wrapped in an Exception before they are logged.
        Observable.create { emitter: ObservableEmitter<List<LinkPlay>> -> emitLinks(link, label, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinksLoaded(it) },
                        { Exception(it).let(ExceptionLogger::logException) })
    }

    interface Api {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

    }
}
