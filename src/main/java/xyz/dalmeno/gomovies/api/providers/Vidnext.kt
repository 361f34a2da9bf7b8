/*
 * Turns one embed page into a list of playable links. A Retrofit client, built on first use,
 * fetches the page and pulls out its embedded sources list as JSON. Each HLS master playlist in
 * that list is fetched and split into one link per variant stream, and any other source becomes a
 * single link. parseLinks runs fetchLinks off the main thread and passes the result to the
 * listener on the main thread. Fetch and parse failures are logged, and whatever links were
 * gathered before the failure are still delivered.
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
import unnamed.Header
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
import unnamed.extractBaseUrl
import unnamed.extractDirectory
import unnamed.findGroupText

import xyz.dalmeno.gomovies.model.LinkPlay

object Vidnext {

    /**
     * The api getter sets this once; reading it directly before the getter has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cachedApi: Api

    /**
     * Synchronized so that two threads making the first call at the same moment cannot both build
     * a client and overwrite each other's cachedApi.
     */
    @get:Synchronized
    val api: Api
        get() {
            if (!::cachedApi.isInitialized) {
                val httpBuilder = OkHttpClient.Builder()
                httpBuilder.addInterceptor(BaseUrlInterceptor("https://vidnext.net"))
                httpBuilder.addInterceptor(RefererInterceptor("https://vidnext.net"))
                val interceptor = HttpLoggingInterceptor()
                // With level NONE this interceptor is in the chain but logs nothing.
                interceptor.level = HttpLoggingInterceptor.Level.NONE
                httpBuilder.addInterceptor(interceptor)

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://vidnext.net")
                    .addCallAdapterFactory(PlatformExecutor.getCallAdapterFactory())
                    .client(httpBuilder.build())
                    .build()
                cachedApi = retrofit.create(Api::class.java)
            }
            return cachedApi
        }

    private fun fetchLinks(link: String, referer: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        val vidnextSources = ArrayList<LinkPlay>()
        try {
            // The caller's referer is sent as the Referer header on this first page request only.
            val response = api.fetchPage(link, referer).execute()
            // The URL comes from the raw OkHttp response's request, so if the page was redirected
            // this holds the final address, and later referers are based on it.
            val reqUrl = response.raw().request.url.toUrl().toString()
            val text = response.body()!!.string()
            // Captures the bracketed array that follows "sources:", for example
            // [{file:'x.m3u8',label:'HD'}].
            val exp = text.findGroupText("sources:(\\[.+\\])", 1)
            // The page holds the sources as a JavaScript literal; quote its keys so it parses as JSON
            val sourcesArray = JSONArray(exp
                .replace("file:", "\"file\":")
                .replace("label:", "\"label\":")
                .replace("'", "\""))
            val sourcesLength = sourcesArray.length()
            for (i in 0 until sourcesLength) {
                val item = sourcesArray.getJSONObject(i)
                // getString throws if an item has no "file", which ends the loop in the catch
                // block; links added before that point are kept.
                val vidnextLink = item.getString("file")
                // Any URL that contains "m3u8" is treated as a master playlist that lists
                // variants.
                if (vidnextLink.contains("m3u8")) {
                    // The playlist request sends the base URL of the page, not the full page URL,
                    // as its Referer.
                    val m3u8Response = api.fetchPage(vidnextLink, extractBaseUrl(reqUrl)).execute()
                    val m3u8Content = m3u8Response.body()!!.string()
                    // For "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhls/720.m3u8",
                    // group 1 is "720" (the height) and group 2 is "hls/720.m3u8" (the next line).
                    val m3u8Pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    val m3u8Matcher = m3u8Pattern.matcher(m3u8Content)
                    // Variant playlists are relative to the master playlist's directory
                    val dir = vidnextLink.extractDirectory("http.+\\/")
                    while (m3u8Matcher.find()) {
                        val playlist = URL(URL(dir), m3u8Matcher.group(2)).toString()
                        val quality = Integer.parseInt(m3u8Matcher.group(1))
                        val linkPlay = LinkPlay(playlist,
                            label,
                            quality,
                            0,
                            extractBaseUrl(reqUrl),
                            "",
                            extractBaseUrl(reqUrl)
                        )
                        vidnextSources.add(linkPlay)
                    }
                } else {
                    // A non-HLS source has no resolution to read, so it gets a fixed quality of
                    // 480, and the full page URL is passed where HLS links get the base URL.
                    val linkPlay = LinkPlay(vidnextLink, label, 480, 0, reqUrl)
                    vidnextSources.add(linkPlay)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Reached after the catch as well, so the listener always gets a list, which is empty if
        // the first request fails.
        emitter.onNext(vidnextSources)
        emitter.onComplete()
    }

    /**
     * The parameter order here (label, then referer) differs from fetchLinks (referer, then
     * label). The Disposable returned by subscribe is discarded.
     */
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> fetchLinks(link, referer, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { links -> callback.onLinksLoaded(links) },
                Consumer { e -> Logger.logException(Exception(e)) })
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<HttpResponseBody>
    }
}
