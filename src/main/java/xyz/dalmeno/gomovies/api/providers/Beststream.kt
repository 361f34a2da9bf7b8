/*
 * Turns a player link into a locally stored HLS playlist. loadLinks takes the id after "play/" and
 * requests the site's JSON at <domain>/api/json/<id>. It reads the first playlist entry and writes
 * that entry's segments into m3u8 text, which is saved through FileStorage; the returned path
 * becomes the LinkPlay. A list is emitted on both success and failure, empty after a failure, so
 * the listener still receives a result.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import android.content.Context

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.ApiCall
import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.FileStorage
import unnamed.GET
import unnamed.HttpResponseBody
import unnamed.HttpUtils
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

object Beststream {

    private lateinit var api: Api

    interface Api {
        @GET
        fun fetchPage(@Url url: String): ApiCall<HttpResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        if (!Beststream::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            val baseUrl = "https://beststream.io"
            clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
            clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(loggingInterceptor)
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(clientBuilder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return Beststream.api
    }

    private fun loadLinks(
        link: String,
        context: Context,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        // Declared outside the try block so that the emit below still runs with whatever was
        // added.
        val result = ArrayList<LinkPlay>()
        try {
            // For a link ending in /play/abc123 the id is abc123, so the request goes to
            // <domain>/api/json/abc123, with the domain taken from RegexUtil.extractBaseUrl.
            val id = RegexUtil.matchGroup(link, "play\\/([^\\/]+)", 1)
            val domain = RegexUtil.extractBaseUrl(link)
            val sourcesUrl = "$domain/api/json/$id"
            val fetchJson = getApi().fetchPage(sourcesUrl)
            val responseText = HttpUtils.executeToString(fetchJson)
            val responseObj = JSONObject(responseText)
            val contentObj = responseObj.getJSONObject("content")
            val playlistArray = contentObj.getJSONArray("playlist")
            // Only the first playlist entry is used; its duration becomes the target duration, and
            // RegexUtil.parseResolution converts its quality string.
            val playlistObj = playlistArray.getJSONObject(0)
            val quality = RegexUtil.parseResolution(playlistObj.getString("quality"))
            // Rebuild the segment list as a local HLS playlist
            val sourcesText = StringBuilder(
                "#EXTM3U\n"
                        + "#EXT-X-TARGETDURATION:" + playlistObj.getString("duration") + "\n"
                        + "#EXT-X-ALLOW-CACHE:YES\n"
                        + "#EXT-X-PLAYLIST-TYPE:VOD\n"
                        + "#EXT-X-VERSION:3\n"
                        + "#EXT-X-MEDIA-SEQUENCE:1\n"
            )
            val contentList = playlistObj.getJSONArray("content")
            // Each segment adds an EXTINF line and its URL; for example, extinf 10.0 and url
            // seg1.ts append "#EXTINF:10.0," followed by seg1.ts on its own line. The inner
            // contentObj shadows the outer one.
            for (i in 0 until contentList.length()) {
                val contentObj = contentList.getJSONObject(i)
                val duration = contentObj.getString("extinf")
                val file = contentObj.getString("url")
                sourcesText.append("#EXTINF:$duration,\n")
                sourcesText.append("$file\n")
            }
            sourcesText.append("#EXT-X-ENDLIST")
            // The file name includes link.hashCode(), so loading the same link again reuses the
            // same name; an empty returned path adds no entry.
            val videoM3U8File = FileStorage.getInstance(context)
                .save(sourcesText.toString(), "/player_beststream_${link.hashCode()}.m3u8")
            if (videoM3U8File.isNotEmpty()) {
                result.add(LinkPlay(videoM3U8File, label, quality))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Emitted after the try block, so a failure still delivers the empty list before
        // completion.
        emitter.onNext(result)
        emitter.onComplete()
    }

    /**
     * CheckResult is suppressed because the value returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(
        context: Context,
        link: String,
        label: String,
        callback: LinkPlayListener
    ) {
        Observable.create<List<LinkPlay>> {
            loadLinks(link, context, label, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.log(Exception(it))
            })
    }

}
