/*
 * Resolves embed links of the form origin/public/dist/index.html?id=... into HLS variant streams.
 * fetchLinks splits the link into origin and id, builds a Retrofit Api for that origin, resolves
 * an optional subtitle through pickSubtitleUrl, then reads the master playlist and makes one
 * LinkPlay per variant, with the frame height as quality. A link of any other shape yields no
 * list, only completion. parseLinks runs fetchLinks on an IO thread and delivers the result to the
 * callback on the main thread.
 */
package xyz.dalmeno.gomovies.api

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.ExceptionLogger
import unnamed.GET
import unnamed.Header
import unnamed.LinkEmitter
import unnamed.LinkPlayListener
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.Schedulers
import unnamed.Url
import unnamed.findFirstMatch
import unnamed.findGroup
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.regex.Pattern

object P2p {
    fun fetchLinks(linkEmbed: String, label: String, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            if (isPublicDistUrl(linkEmbed)) {
                // For "<origin>/public/dist/index.html?id=abc&vlsub=en", group 1 is the scheme and
                // host and group 2 is "abc", which ends before the next "&".
                val origin = linkEmbed.findGroup("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=([^&]+)", 1, "")
                val id = linkEmbed.findGroup("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=([^&]+)", 2, "")
                if (origin.isNotEmpty() && id.isNotEmpty()) {
                    // A new client is built on each call because the origin changes from link to
                    // link.
                    val api = createApi(origin)
                    val vlSub = linkEmbed.findGroup("vlsub=([^&]+)", 1, "")
                    var subtitle = ""
                    if (vlSub.isNotEmpty()) {
                        // Any failure in pickSubtitleUrl gives "", so the playlist still loads
                        // without a subtitle.
                        subtitle = pickSubtitleUrl(linkEmbed, vlSub, api)
                    }
                    // For id "abc" this requests origin/hls/abc/abc.playlist.m3u8, sending the
                    // embed link as Referer.
                    val playlistResponse = api.fetchPage("$origin/hls/$id/$id.playlist.m3u8", linkEmbed).execute()
                    // Each variant: height from the resolution, then the variant path on the next line
                    val playListPattern = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+)\\n(.+)")
                    val playListMatcher = playListPattern.matcher(playlistResponse.body()!!.string())
                    val list = ArrayList<LinkPlay>()
                    while (playListMatcher.find()) {
                        // For a tag line ending in "1280x720" followed by the line
                        // "/hls/abc/720.m3u8", quality is 720 and the URL is origin plus that
                        // path; the path is joined without a separator, so it has to start with a
                        // slash.
                        val resolution = playListMatcher.group(1).toInt()
                        val url = "$origin${playListMatcher.group(2)}"
                        list.add(LinkPlay(linkOriginal = url, label = label, quality = resolution, referer = linkEmbed, subtitle = subtitle))
                    }
                    // Emitted even when no variant line matched, in which case the list is empty.
                    emitter.onNext(list)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        // Always reached, so failures end the stream normally rather than through onError.
        emitter.onComplete()
    }

    fun createApi(origin: String): Api {
        val client = OkHttpClient.Builder()
        client.addInterceptor(BaseUrlInterceptor(origin))
        client.addInterceptor(RefererInterceptor(origin))
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        client.addInterceptor(logging)
        val retrofit = Retrofit.Builder()
                .baseUrl(origin)
                .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
                .client(client.build())
                .build()
        return retrofit.create(Api::class.java)
    }

    /**
     * Fetches the embed page again to read its domainSub value, then asks that host's getSubObj
     * for the subtitle list named by vlSub. Each entry needs "file" and "label"; the first whose
     * lowercased label contains "indo" wins, else the first entry, else "". Any exception is
     * logged and also gives "".
     */
    fun pickSubtitleUrl(linkEmbed: String, vlSub: String, api: Api): String {
        try {
            val subtitlePage = api.fetchPage(linkEmbed, linkEmbed).execute()
            // Skips from "domainSub" to the first double quote and takes the quoted value that
            // follows.
            val domainSub = subtitlePage.body()!!.string().findGroup("domainSub[^\"]+\"([^\"]+)", 1, "")
            if (domainSub.isNotEmpty()) {
                val res = api.fetchPage("$domainSub/getSubObj?name=$vlSub", linkEmbed).execute()
                val json = res.body()!!.string()
                val jsonArray = JSONArray(json)
                for (i in 0 until jsonArray.length()) {
                    val sub = jsonArray.getJSONObject(i)
                    val subUrl = sub.getString("file")
                    val label = sub.getString("label").lowercase()
                    if (label.contains("indo")) {
                        return subUrl
                    }
                }
                if (jsonArray.length() > 0) {
                    val sub2 = jsonArray.getJSONObject(0)
                    return sub2.getString("file")
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }

        return ""
    }

    fun isPublicDistUrl(linkEmbed: String): Boolean {
        // Uses the same pattern that fetchLinks uses to split the link, so a link accepted here
        // also yields both groups there.
        val firstMatch = linkEmbed.findFirstMatch("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=([^&]+)")
        return firstMatch.isNotEmpty()
    }

    /**
     * The Referer is passed on each call as a header, on top of what the client's interceptors
     * add.
     */
    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * The subscribe call starts the fetch at once, and its Disposable is not kept.
     */
    fun parseLinks(linkEmbed: String, label: String, referer: String, callback: LinkPlayListener) {
        val observable = Observable.create { emitter -> fetchLinks(linkEmbed, label, emitter) }
                .subscribeOn(Schedulers.io())
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinksLoaded(it)
                }, {
                    ExceptionLogger.logException(Exception(it))
                })
    }
}
