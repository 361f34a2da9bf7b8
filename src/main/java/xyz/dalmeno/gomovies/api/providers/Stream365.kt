/*
 * Collects playable stream links from a stream365 embed link and follows up to three backup links.
 * Each round turns the current link into its getSources JSON URL and reads the sources array and
 * the next backupLink. It adds one entry per direct source, and for an HLS source one entry per
 * variant of its master playlist plus the master itself. parseLinks runs this on an IO thread and
 * posts the combined list to the listener on the main thread.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint

import java.net.URL
import java.util.regex.Pattern

import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import unnamed.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.GET
import unnamed.Header
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RegexUtil
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.Url

import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * Stream365.kt
 * Stream365 provider
 */
object Stream365 {

    @JvmField
    var api: Api? = null

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val okBuilder = OkHttpClient.Builder()
            okBuilder.addInterceptor(BaseUrlInterceptor("https://stream365.live"))
            okBuilder.addInterceptor(RefererInterceptor("https://stream365.live"))
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okBuilder.addInterceptor(logging)
            api = Retrofit.Builder().baseUrl("https://stream365.live")
                .addCallAdapterFactory(PlatformExecutor.defaultExecutor())
                .client(okBuilder.build())
                .build().create(Api::class.java)
        }
        return api!!;
    }

    /**
     * The Disposable returned by subscribe is dropped, so the subscription cannot be cancelled
     * from here.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
        Observable.create<List<LinkPlay>> { emitter -> loadLinks(link, referer, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onLinksLoaded, { throwable ->
                Logger.logException(
                    Exception(
                        throwable
                    )
                )
            })
    }

    private fun loadLinks(link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        // Holds the entries from every round, and a failure keeps whatever was added before it.
        val linkPlays = mutableListOf<LinkPlay>()

        // follows the returned backupLink for at most three source requests
        var count = 3
        var backupLink = link
        // The loop stops when a reply's backupLink is empty, after three parsed replies, or on the
        // first exception.
        while (backupLink.isNotEmpty() && count > 0) {
            try {
                // For example, .../embed-player/abc is requested as .../ajax/getSources/abc, and a
                // link without embed-player is requested unchanged.
                val data = getApi().fetchPage(
                    backupLink.replace("embed-player", "ajax/getSources"), referer
                ).execute().body()!!.string()
                val json = JSONObject(data)
                val sources = json.getJSONArray("sources")
                // This is read before the sources are processed, so the entries below use the next
                // backup link as their referer rather than the one just requested.
                backupLink = json.getString("backupLink")
                // Counts only rounds whose JSON had both sources and backupLink, because a failed
                // parse breaks out of the loop instead.
                count--
                for (i in 0 until sources.length()) {
                    val source = sources.getJSONObject(i)
                    val file = source.getString("file")
                    // For example,
                    // "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,NAME=\"hd\"\nhls/720.m3u8"
                    // gives height 720. The path hls/720.m3u8 is resolved against the URL
                    // of file.
                    if (file.contains("m3u8")) {
                        // master playlist: group 1 is the variant's height, group 2 its playlist path
                        val m3u8Play =
                            getApi().fetchPage(file, link).execute().body()!!.string()
                        Logger.log("STREAM365", m3u8Play)
                        // Without DOTALL the dot stops at line breaks, so RESOLUTION must be on
                        // the tag line and group 2 is the whole next line. Playlists with \r\n
                        // line endings give no match.
                        val pattern = Pattern.compile(
                            "#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)"
                        )
                        val m = pattern.matcher(m3u8Play)
                        val baseUrl = URL(file)
                        while (m.find()) {
                            linkPlays.add(
                                LinkPlay(
                                    linkOriginal = URL(baseUrl, m.group(2)).toString(),
                                    label = label,
                                    quality = Integer.parseInt(m.group(1)),
                                    referer = backupLink
                                )
                            )
                        }
                        // The master playlist itself is added after its variants, with no quality
                        // argument and the original link as its referer.
                        linkPlays.add(LinkPlay(
                            linkOriginal = file,
                            label = label,
                            referer = link
                        ))
                    } else {
                        if (file.isNotEmpty()) {
                            // For example, a label of "1080p" gives 1080, and a missing label key
                            // gives 720. "720" is also passed to matchOrDefault as the fallback.
                            val height = if (source.has("label")) {
                                Integer.parseInt(
                                    RegexUtil.matchOrDefault(
                                        source.getString("label"), "\\d+", "720"
                                    )
                                )
                            } else 720
                            // Only these direct-file entries get the range bytes=0-.
                            linkPlays.add(LinkPlay(linkOriginal = file,
                                                   label = label,
                                                   referer = backupLink,
                                                   quality = height,
                                                   range = "bytes=0-"))
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
                // Leaves the loop, and the list built so far is still emitted below.
                break
            }
        }
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    interface Api {

        @GET
        fun fetchPage(
            @Url url: String, @Header("Referer") referer: String
        ): Call<ResponseBody>

    }

}
