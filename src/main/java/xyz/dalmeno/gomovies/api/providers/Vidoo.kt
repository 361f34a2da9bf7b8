/*
 * Turns one embed page into playable links. The page is fetched without a caller-supplied referer,
 * and its sources array is converted to JSON. Each HLS master playlist is expanded into one link
 * per variant, MP4 files become a single link, and every other source type is dropped. Unlike the
 * catch-all delivery of a partial list, the list is emitted only if the whole parse succeeds. On
 * any exception the stream just completes, so the listener is never called.
 */
package xyz.dalmeno.gomovies.api.providers

import java.net.URL
import java.util.regex.Pattern

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Consumer
import unnamed.Emitter
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url
import unnamed.findGroup

import xyz.dalmeno.gomovies.model.LinkPlay

object Vidoo {

    lateinit var cachedApi: Api

    /**
     * Synchronized so concurrent first calls build only one client.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (!::cachedApi.isInitialized) {
                val httpBuilder = OkHttpClient.Builder()
                httpBuilder.addInterceptor(BaseUrlInterceptor("https://vidoo.tv"))
                httpBuilder.addInterceptor(RefererInterceptor("https://vidoo.tv"))
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.NONE
                httpBuilder.addInterceptor(interceptor)

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://vidoo.tv")
                    .addCallAdapterFactory(PlatformExecutor.getCallAdapterFactory())
                    .client(httpBuilder.build())
                    .build()
                cachedApi = retrofit.create(Api::class.java)
            }
            return cachedApi
        }

    private fun fetchLinks(link: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val response = api.fetchPage(link).execute()
            val body = response.body()!!
            val html = body.string()
            // If nothing matches, findGroup returns the "" default. JSONArray then throws on the
            // empty text, and the catch block handles it.
            val exp = html.findGroup("sources[^\\[]+(\\[.+\\])", 1, "")
            // The page holds the sources as a JavaScript literal; quote its keys so it parses as JSON
            val json = exp.replace("file:", "\"file\":").replace("label:", "\"label\":")
            // Logs the converted JSON under the tag "VIDOO", which is useful when the page format
            // changes and parsing fails.
            Logger.log("VIDOO", json)
            val sourcesArray = JSONArray(json)
            val vidooSources = ArrayList<LinkPlay>()
            val sourcesLength = sourcesArray.length()
            for (i in 0 until sourcesLength) {
                val item = sourcesArray.getJSONObject(i)
                val vidooLink = item.getString("file")
                if (vidooLink.contains("m3u8")) {
                    // The playlist is requested with no Referer header, the same as the page
                    // request.
                    val m3u8Response = api.fetchPage(vidooLink).execute()
                    val m3u8Content = m3u8Response.body()!!.string()
                    val m3u8Pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    val m3u8Matcher = m3u8Pattern.matcher(m3u8Content)
                    while (m3u8Matcher.find()) {
                        val playlist = URL(URL(vidooLink), m3u8Matcher.group(2)).toString()
                        val quality = Integer.parseInt(m3u8Matcher.group(1))
                        val linkPlay = LinkPlay(
                            playlist,
                            label,
                            quality,
                            0,
                            link
                        )
                        vidooSources.add(linkPlay)
                    }
                } else if (vidooLink.endsWith("mp4")) {
                    val linkPlay = LinkPlay(vidooLink, label, 720, 0, link)
                    vidooSources.add(linkPlay)
                }
            }
            // Only reached if every request and parse step succeeded; a single bad item discards
            // all links gathered so far.
            emitter.onNext(vidooSources)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // Called on both paths, so the stream always terminates even when nothing was emitted.
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(link, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links -> callback.onLinksLoaded(links) },
                Consumer { e -> Logger.logException(Exception(e)) })
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }
}
