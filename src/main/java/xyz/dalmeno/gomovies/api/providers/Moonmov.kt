package xyz.dalmeno.gomovies.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PackerUnpacker
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Moonmov {

    fun emitLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val result = mutableListOf<LinkPlay>()
        try {
            val refLink = originalLink.resolvedLink
            val label = originalLink.label
            val html = HttpUtils.executeToString(getApi().fetchStreamPage(refLink))
            val eval = RegexUtils.findFirstMatch(html, "eval\\(.+")
            if (eval.isNotEmpty()) {
                Logger.logDebug("MOONMOV", eval)
                val unpacker = PackerUnpacker(eval)
                val unpacked = unpacker.unpack()
                if (unpacked.isNotEmpty()) {
                    val sources = RegexUtils.findGroup(unpacked, "sources:(\\[[^\\]]+\\])", 1)
                        .replace("file:", "\"file\":")
                    val sourceArray = JSONArray(sources)
                    Logger.logDebug("MOONMOV", sourceArray.toString())

                    for (i in 0 until sourceArray.length()) {
                        val file = sourceArray.getJSONObject(i).getString("file")
                        val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        val matcher = pattern.matcher(HttpUtils.executeToString(getApi().fetchStreamPage(file)))
                        while (matcher.find()) {
                            var streamUrl = matcher.group(2)
                            val resolution = matcher.group(1).toInt()
                            // Resolve relative variant URLs against the master playlist URL
                            if (!streamUrl.startsWith("http")) {
                                streamUrl = if (!streamUrl.startsWith("/")) {
                                    RegexUtils.findFirstMatch(file, "http.+\\/") + streamUrl
                                } else {
                                    RegexUtils.extractBaseUrl(file) + streamUrl
                                }
                            }
                            result.add(LinkPlay(streamUrl, label, resolution, referer = refLink))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(result)
        emitter.onComplete()
    }

    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    private lateinit var api: MoonmovApi

    @Synchronized
    fun getApi(): MoonmovApi {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor("https://moonmov.pro"))
                .addInterceptor(RefererInterceptor("https://moonmov.pro"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            okHttpClientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl("https://moonmov.pro")
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(okHttpClientBuilder.build())
                .build()
                .create(MoonmovApi::class.java)
        }
        return api
    }

    interface MoonmovApi {
        @GET
        fun fetchStreamPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
