package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import java.net.URL
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Emitter
import unnamed.GET
import unnamed.Header
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClientBuilder
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.RequestBodyHolder
import unnamed.RetrofitBuilder
import unnamed.Schedulers
import unnamed.Url
import unnamed.toRequestBody
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Like Videobin, but HLS playlists are expanded into one link per stream resolution.
 */
object Vidlox {
    lateinit var api: Api

    @Synchronized
    fun provideApi(): Api {
        if (!::api.isInitialized) {
            val builder = OkHttpClientBuilder()
            builder.addInterceptor(BaseUrlInterceptor("https://vidlox.me"))
            builder.addInterceptor(RefererInterceptor("https://vidlox.me"))
            builder.addInterceptor(
                    HttpLoggingInterceptor()
                            .apply { level = HttpLoggingInterceptor.Level.NONE }
            )
            val retrofit = RetrofitBuilder()
                    .baseUrl("https://vidlox.me")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(builder.build())
                    .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    interface Api {
        @GET
        fun fetchWithReferer(
                @Url url: String,
                @Header("Referer") referer: String?
        ): ApiCall<HttpResponseBody>

        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>

        @POST
        fun postForm(
                @Url url: String,
                @Body requestBody: RequestBodyHolder
        ): ApiCall<HttpResponseBody>
    }

    /**
     * The Disposable returned by subscribe is dropped, so a started load cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(
            originalLink: LinkPlay,
            callback: LinkPlayListener
    ) {
        val observable: Observable<List<LinkPlay>> = Observable.create {
            emitLinks(originalLink, it)
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { links -> callback.onLinksLoaded(links) },
                        { throwable -> Logger.logException(Exception(throwable)) }
                )
    }

    private fun emitLinks(link: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        try {
            val refererLink = link.resolvedLink
            val linkLabel = link.label
            // Only the exact lowercase "get" issues a GET. Anything else posts link.requestBody.
            val response = (if (link.method == "get") {
                provideApi().fetchWithReferer(refererLink, link.referer)
            } else {
                provideApi().postForm(refererLink, link.requestBody.toRequestBody())
            }).execute()
            val body = response.body()!!
            val extracted = RegexUtil.extractGroup(
                    body.string(),
                    "sources.+(\\[.+\\])",
                    1
            )

            val array = JSONArray(extracted)
            val linkList = ArrayList<LinkPlay>()
            for (i in 0 until array.length()) {
                val source = array.getString(i)
                // Any source containing m3u8 is fetched and read as a master playlist.
                if (source.contains("m3u8")) {
                    // Expand the HLS master playlist into one link per resolution
                    val m3uResponse = provideApi().fetchPage(source).execute()
                    val m3uBody = m3uResponse
                            .body()!!
                    val m3uContent = m3uBody.string()
                    // Group 1 is the height and group 2 is the URI on the following line. For
                    // example, "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=x"
                    // followed by "low/720.m3u8" gives quality 720 and url low/720.m3u8 in the
                    // playlist's folder.
                    val pattern = Pattern.compile("#EXT-X-STREAM-INF.+" +
                            "RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    val matcher = pattern.matcher(m3uContent)
                    while (matcher.find()) {
                        // Group 1 holds only digits, so toInt parses it.
                        val quality = matcher.group(1).toInt()
                        val mediaLink = URL(URL(source), matcher.group(2)).toString()
                        linkList.add(
                                LinkPlay(
                                        linkOriginal = mediaLink,
                                        label = linkLabel,
                                        quality = quality
                                )
                        )
                    }
                } else if (source.isNotEmpty() && !source.contains("small.mp4")) {
                    // Reached only for non-empty sources not containing small.mp4. These keep the
                    // default quality.
                    linkList.add(
                            LinkPlay(
                                    linkOriginal = source,
                                    label = linkLabel
                            )
                    )
                }
            }
            // Reached only on full success. A failed playlist fetch drops every link found so far,
            // and the listener is not called.
            emitter.onNext(linkList)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        emitter.onComplete()
    }
}
