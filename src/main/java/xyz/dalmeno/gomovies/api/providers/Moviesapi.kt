package xyz.dalmeno.gomovies.api.providers

import android.content.Context
import com.squareup.duktape.Duktape
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AesDecryptor
import unnamed.AndroidSchedulers
import unnamed.ApiCall
import unnamed.BaseUrlInterceptor
import unnamed.GET
import unnamed.Header
import unnamed.HeaderGenerator
import unnamed.HtmlParser
import unnamed.HttpClient
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.PlatformExecutor
import unnamed.RegexUtil
import unnamed.RestClient
import unnamed.Schedulers
import unnamed.StreamUtils
import unnamed.Url
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

object Moviesapi {
    private var cachedApi: MoviesapiApi? = null
    private val userAgent = HeaderGenerator.generate(false)
    private fun resolveLinks(
        originalLink: LinkPlay,
        context: Context,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        val url = originalLink.resolvedLink
        val enabled =
            AppConfig.getBoolean(
                RegexUtil.extractHostName(
                    url
                ),
                true
            )
        val links = mutableListOf<LinkPlay>()
        if (enabled) {
            val duktape = Duktape.create()
            try {
                val page = getApi().fetchPage(url, originalLink.referer)
                val document = HttpUtils.executeToString(page)
                val iframeEl =
                    HtmlParser.parse(document).selectFirst("iframe.vidframe")
                val iframe =
                    iframeEl.attr("src")
                val content = getApi().fetchPage(iframe, url)
                val responseString = HttpUtils.executeToString(content)
                val ctJson =
                    RegexUtil.findFirstMatch(
                        responseString,
                        "\\{\"ct[^\\}]+\\}"
                    )
                val params =
                    RegexUtil.findGroup(
                        responseString,
                        "\\((\"[^\"]+\",\\d+,[^\\)]+)\\)\\)",
                        1
                    )

                if (params.isNotEmpty() && ctJson.isNotEmpty()) {
                    // The bundled script is run with the page parameters; its output carries the key
                    val js = readScript(
                        context.applicationContext
                    ).replace("{params}", params)
                    val key =
                        RegexUtil.findGroup(
                            duktape.evaluate(js) as String,
                            "decrypt[^']+'([^']+)",
                            1
                        )
                    val json = JSONObject(ctJson)
                    val ct = json.getString("ct")
                    val iv = json.getString("iv")
                    val s = json.getString("s")
                    val decrypted = AesDecryptor.decrypt(ct, key, iv, s)
                    Logger.d("MoviesAPI", decrypted)
                    val source =
                        RegexUtil.findGroup(
                            decrypted,
                            "sources:[^\\[]+(\\[[^\\]]+\\])",
                            1
                        )
                    val sourceArray =
                        JSONArray(source.replace("\\\"", "\""))
                    for (i in 0 until sourceArray.length()) {
                        val srcObject = sourceArray.getJSONObject(i)
                        val file = srcObject.getString("file")
                        // Each variant of the HLS master playlist becomes one link
                        val qualityPattern =
                            Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        val qualitiesResponse = getApi().fetchPage(file, iframe)
                        val sourceContent = HttpUtils.executeToString(qualitiesResponse)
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
                                    referer = RegexUtil.extractBaseUrl(
                                        iframe
                                    ),
                                    origin = RegexUtil.extractBaseUrl(
                                        iframe
                                    ),
                                    type = "hls",
                                    userAgent = userAgent
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(e)
            } finally {
                duktape.close()
            }
            emitter.onNext(links)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): MoviesapiApi {
        if (cachedApi == null) {
            val httpClient = HttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor("https://moviesapi.club", userAgent))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            httpClient.addInterceptor(loggingInterceptor)
            val retrofit = RestClient.Builder()
                .baseUrl("https://moviesapi.club")
                .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                .client(httpClient.build())
                .build()
            cachedApi = retrofit.create(MoviesapiApi::class.java)
        }
        return cachedApi!!
    }

    fun readScript(context: Context): String {
        val assetManager = context.assets
        val inputStream = assetManager.open("moviesapi.js")
        return StreamUtils.readString(inputStream)
    }

    fun parseLink(context: Context, originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create { emitter: LinkEmitter<List<LinkPlay>> ->
            resolveLinks(
                originalLink,
                context,
                emitter
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinksLoaded(it) }
            ) { throwable: Throwable? -> Logger.e(Exception(throwable)) }
    }

    interface MoviesapiApi {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
