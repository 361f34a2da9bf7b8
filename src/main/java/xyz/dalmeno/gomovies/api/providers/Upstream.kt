/*
 * Resolves an upstream.to LinkPlay into playable LinkPlay entries. links runs emitLinks on the io
 * scheduler and delivers the result on the main thread. emitLinks requests the page with GET or
 * POST according to originalLink.method and unpacks every packed eval script on it. It reads the
 * sources array as JSON and expands each m3u8 source into one entry for each variant playlist. The
 * final URL of the page request is the referer for each playlist fetch and each emitted link. On
 * failure onNext is skipped, so the listener is not called.
 */
package xyz.dalmeno.gomovies.api.providers

import java.util.ArrayList
import java.net.URL
import java.util.regex.Pattern

import unnamed.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import unnamed.Retrofit
import unnamed.GET
import unnamed.Header
import retrofit2.http.POST
import retrofit2.http.Body
import unnamed.Url

import unnamed.Observable
import io.reactivex.ObservableEmitter
import unnamed.AndroidSchedulers
import unnamed.Schedulers

import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.LinkPlayListener
import unnamed.PackerUnpacker
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtils

import xyz.dalmeno.gomovies.model.LinkPlay

object Upstream {

    /**
     * Written only inside the synchronized getApi and shared by every request this object makes.
     */
    private var cachedApi: Api? = null

    @Synchronized
    fun getApi(): Api {
        val baseUrl = "https://upstream.to"
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()

            builder.addInterceptor(BaseUrlInterceptor(baseUrl, false))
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

    private fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val link = originalLink.resolvedLink
            val label = originalLink.label
            // Only a method of exactly "get" uses GET with originalLink.referer. Anything else,
            // including "GET" or null, posts requestBody converted by RegexUtils.toFormBody.
            val response = when {
                originalLink.method == "get" -> {
                    val getResponse = getApi().fetchPage(link, originalLink.referer).execute()
                    getResponse
                }
                else -> {
                    val postResponse = getApi().postPage(link, RegexUtils.toFormBody(originalLink.requestBody)).execute()
                    postResponse
                }
            }

            // raw().request is the last request OkHttp sent, so after a redirect this holds the
            // final URL rather than link.
            val mediaBaseUrl = response.raw().request.url.toUrl().toString()

            // body() is null for a non-2xx response. The !! then throws, and the catch ends the
            // run without emitting.
            val htmlContent = response.body()!!.string()
            val allPackedScript = StringBuilder()

            // All packed scripts found on the page are unpacked and joined in page order before
            // the sources array is searched.
            val packedMatcher = Pattern.compile("eval\\(function\\(.+")
                    .matcher(htmlContent)
            while (packedMatcher.find()) {
                val packedScript: String = packedMatcher.group()
                val unpackedScript = PackerUnpacker(packedScript).unpack()
                allPackedScript.append(unpackedScript)
            }

            // Writes the whole unpacked text to the log under the UPSTREAM tag each time a page is
            // parsed.
            ExceptionLogger.log("UPSTREAM", allPackedScript.toString())

            // The class [^\\[]+ excludes '[', so the match ends at the last ']' before any
            // following '['. If the text is not a JSON array, JSONArray throws and nothing is
            // emitted.
            val sources = RegexUtils.findGroup(allPackedScript.toString(),
                    "sources:(\\[[^\\[]+\\])", 1, "")
                    .replace("file:", "\"file\":")
                    .trim()
            val json = JSONArray(sources)

            val linkPlays = ArrayList<LinkPlay>()
            for (i in 0 until json.length()) {
                val videoUrl = json.getJSONObject(i).getString("file")
                // Sources whose URL lacks m3u8 are added unchanged with LinkPlay's default
                // quality.
                if (videoUrl.contains("m3u8")) {
                    val videoResponse = getApi().fetchPage(videoUrl, mediaBaseUrl).execute()
                    // No RESOLUTION= key is needed: any WxH on the line matches. For
                    // BANDWIDTH=800000,RESOLUTION=1280x720, group 1 is 720 and group 2 is the next
                    // line.
                    val patternByStreamInf = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+).*\\n(.+)")
                    val matcher = patternByStreamInf.matcher(videoResponse.body()!!.string())
                    while (matcher.find()) {
                        val resolution: String = matcher.group(1)!!
                        val quality = resolution.toInt()
                        val segment = matcher.group(2)
                        // Variant URIs are resolved against the master playlist's directory
                        val segmentUrl = URL(URL(videoUrl), segment).toString()
                        linkPlays.add(LinkPlay(segmentUrl, label, quality,
                                referer = mediaBaseUrl))
                    }
                } else {
                    linkPlays.add(LinkPlay(videoUrl, label,
                            referer = mediaBaseUrl))
                }
            }

            // Only reached when nothing threw, so a list that is partly built when a later source
            // fails is discarded.
            emitter.onNext(linkPlays)
        } catch (ex: Exception) {
            ExceptionLogger.logException(ex)
        }

        // Runs after success and after failure alike, so the stream always ends with completion.
        emitter.onComplete()
    }

    /**
     * The Disposable is dropped, so the request cannot be cancelled once it has started.
     */
    fun links(originalLink: LinkPlay, callback: LinkPlayListener) {
        Observable.create { emitter: ObservableEmitter<List<LinkPlay>> -> emitLinks(originalLink, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinksLoaded(it) },
                        { Exception(it).let(ExceptionLogger::logException) })
    }

    interface Api {

        @GET
        fun fetchPage(@Url url: String,
                      @Header("Referer") referer: String?): Call<ResponseBody>

        @POST
        fun postPage(@Url url: String, @Body requestBody: RequestBody):
                Call<ResponseBody>

    }
}
