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

object Moviesm4u {
    private var cachedApi: Moviesm4uApi? = null
    private fun resolveLinks(originalLink: LinkPlay, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val url = originalLink.resolvedLink
            val label = originalLink.label
            val response =
                getApi().fetchPage(url)
            var content = response.execute().body()!!
            val script = content.string()
            var source =
                RegexUtil.findFirstMatch(script, "eval\\(function\\(p,a,c,k,e,d\\).+")
            if (source.isNotEmpty()) {
                val unpack =
                    JsUnpacker(
                        source
                    )
                source = unpack.unpack()
                source = RegexUtil.findGroup(source, "sources:(\\[[^\\]]+\\])", 1, "")
                source = source.replace("file:", "\"file\":")
                source = source.replace("type:", "\"type\":")
                val srcArray = JSONArray(source)
                val links =
                    mutableListOf<LinkPlay>()
                for (i in 0 until srcArray.length()) {
                    val obj = srcArray.getJSONObject(i)
                    val file = obj.getString("file")
                    if (file.contains("m3u8")) {
                        val qualitiesResponse =
                            getApi().fetchPage(file)
                        content = qualitiesResponse.execute().body()!!
                        val sourceContent = content.string()
                        // Each variant of the HLS master playlist becomes one link
                        val matcher =
                            Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                                .matcher(sourceContent)
                        while (matcher.find()) {
                            var link = matcher.group(2)
                            if (!link.startsWith("http")) {
                                if (!link.startsWith("/")) {
                                    val begin =
                                        RegexUtil.findFirstMatch(
                                            file,
                                            ".+\\/"
                                        )
                                    link = begin + link
                                } else {
                                    link = RegexUtil.extractBaseUrl(file) + link
                                }
                            }
                            val quality = matcher.group(1).toInt()
                            links.add(
                                LinkPlay(
                                    link,
                                    label,
                                    quality,
                                    referer = url
                                )
                            )
                        }
                    }
                }
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Moviesm4uApi {
        if (cachedApi == null) {
            val httpClient = HttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor("https://moviesm4u.com"))
            httpClient.addInterceptor(RefererInterceptor("https://moviesm4u.com"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            httpClient.addInterceptor(loggingInterceptor)
            val retrofit = RestClient.Builder()
                .baseUrl("https://moviesm4u.com")
                .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                .client(httpClient.build())
                .build()
            cachedApi = retrofit.create(Moviesm4uApi::class.java)
        }
        return cachedApi!!
    }

    fun parseLink(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create { emitter: LinkEmitter<List<LinkPlay>> -> resolveLinks(originalLink, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) }
            ) { Logger.e(Exception(it)) }
    }

    interface Moviesm4uApi {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
