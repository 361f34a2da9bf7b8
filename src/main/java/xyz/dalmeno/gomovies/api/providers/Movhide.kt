package xyz.dalmeno.gomovies.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.HttpClient
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.JsUnpacker
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RestClient
import unnamed.Schedulers
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay

object Movhide {
    private var cachedApi: MovhideApi? = null
    private fun resolveLinks(originalLink: LinkPlay, emitter: LinkEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val url = originalLink.resolvedLink
            val response = HttpUtils.executeToString(getApi().fetchPage(url))
            val script =
                RegexUtil.findFirstMatch(response, "eval\\(.+")
            if (script.isNotEmpty()) {
                Logger.d("MOVHIDE", script)
                val unpack =
                    JsUnpacker(
                        script
                    )
                val source = unpack.unpack()
                if (source.isNotEmpty()) {
                    var sources =
                        RegexUtil.findGroup(
                            source,
                            "sources:(\\[[^\\]]+\\])",
                            1
                        )
                    sources = sources.replace("file:", "\"file\":")
                    val srcArray = JSONArray(sources)
                    Logger.d("MOVHIDE", srcArray.toString())
                    for (i in 0 until srcArray.length()) {
                        val obj = srcArray.getJSONObject(i)
                        val file = obj.getString("file")
                        // Each variant of the HLS master playlist becomes one link
                        val qualityPattern =
                            Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        val sourceContent = HttpUtils.executeToString(getApi().fetchPage(file))
                        val matcher = qualityPattern.matcher(sourceContent)
                        while (matcher.find()) {
                            var link = matcher.group(2)
                            val quality = matcher.group(1).toInt()
                            // Relative variant paths are resolved against the playlist URL
                            if (!link.startsWith("http")) {
                                if (!link.startsWith("/")) {
                                    val end =
                                        RegexUtil.findFirstMatch(
                                            file,
                                            "http.+\\/"
                                        )
                                    link = end + link
                                } else {
                                    val baseUrl =
                                        RegexUtil.extractBaseUrl(
                                            file
                                        )
                                    link = baseUrl + link
                                }
                            }
                            links.add(
                                LinkPlay(
                                    link,
                                    originalLink.label,
                                    quality,
                                    referer = url
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): MovhideApi {
        if (cachedApi == null) {
            val httpClient = HttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor("https://movhide.pro"))
            httpClient.addInterceptor(RefererInterceptor("https://movhide.pro"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            httpClient.addInterceptor(loggingInterceptor)
            val retrofit = RestClient.Builder()
                .baseUrl("https://movhide.pro")
                .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                .client(httpClient.build())
                .build()
            cachedApi = retrofit.create(MovhideApi::class.java)
        }
        return cachedApi!!
    }

    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create { emitter: LinkEmitter<List<LinkPlay>> -> resolveLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) }
            ) { throwable: Throwable? -> Logger.e(Exception(throwable)) }
    }

    interface MovhideApi {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
