/*
 * Builds HLS links for an embed link. It requests a JSON endpoint whose path template comes from
 * AppConfig under "streamsb", falling back to a fixed default, with the video id encoded into it.
 * The playlist in stream_data.file is split into one link per variant, each carrying the object's
 * generated user agent and the embed link as referer. parseLinks runs loadLinks on an IO thread
 * and delivers the result on the main thread; getApi builds one shared client that sends the same
 * user agent.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.Consumer
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.HeaderGenerator
import unnamed.Hex.bytesToStringLowercase
import unnamed.LinkPlayListener
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.AndroidSchedulers
import unnamed.Url
import unnamed.executeToString
import unnamed.extractBaseUrl
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.log
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig
import java.util.regex.Pattern

object Streamsb {
  /**
   * Generated once, when the object is initialized, so the client's requests and the emitted links
   * share one value.
   */
  val userAgent: String = HeaderGenerator.generate(false)
  // The getApi() below takes the getter's JVM name
  @get:JvmName("apiValue")
  lateinit var api: Api

  fun loadLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
    val links = ArrayList<LinkPlay>()
    try {
      // Group 2 is the id after "embed-" or "/e/", ending at ?, . or -, e.g. embed-abc123.html
      // gives abc123.
      val id = findGroup(link, "(embed-|\\/e\\/)([^\\?\\.-]+)", 2)
      val jsonLink = AppConfig.getStringOrDefault("streamsb",
        "/375664356a494546326c4b797c7c6e756577776778623171737/6d6144797752744a454267617c7c-id-7c7c4e61755a56456f34385243727c7c73747265616d7362")
      // The path template takes the hex-encoded video id in place of "-id-"
      val url = extractBaseUrl(link) + jsonLink.replace("-id-", bytesToStringLowercase(id.toByteArray()))
      val response = getApi().getPage(url, link).executeToString()
      val urlM3u8 = JSONObject(response).getJSONObject("stream_data").getString("file")
      val responseText = getApi().getPage(urlM3u8, link).executeToString()
      // Group 1 is the height from RESOLUTION and group 2 the URI on the following line; any
      // attributes after RESOLUTION are allowed.
      val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(responseText)
      while (matcher.find()) {
        var url2 = matcher.group(2)!!
        val quality = matcher.group(1)!!.toInt()
        if (!url2.startsWith("http")) {
          // A relative URI is prefixed with the playlist URL up to its last slash, and a URI
          // starting with / with the playlist's base URL.
          url2 = if (!url2.startsWith("/")) findFirstMatch(urlM3u8, "http.+\\/") + url2
          else extractBaseUrl(urlM3u8) + url2
        }
        links.add(LinkPlay(url2, label, quality, userAgent = userAgent, referer = link))
      }
    } catch (ex: Exception) { log(ex) }

    // Entries with the same resolved link collapse to the first one, so repeated playlist lines
    // give one link.
    val distinctLinks = links.distinctBy { it.resolvedLink }
    emitter.onNext(distinctLinks)
    emitter.onComplete()
  }

  /**
   * Synchronized so that concurrent first calls build a single client.
   */
  @Synchronized fun getApi(): Api {
    if (!::api.isInitialized) {
      val builder = OkHttpClient.Builder()
      builder.addInterceptor(BaseUrlInterceptor("https://streamsb.net", userAgent))
      builder.addInterceptor(RefererInterceptor("https://streamsb.net"))
      builder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })

      api = Retrofit.Builder()
        .baseUrl("https://streamsb.net")
        .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
        .client(builder.build())
        .build()
        .create(Api::class.java)
    }
    return api
  }

  @SuppressLint("CheckResult")
  fun parseLinks(link: String, label: String, referer: String, callback: LinkPlayListener) {
    Observable.create<List<LinkPlay>> { emitter -> loadLinks(link, label, emitter) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        Consumer<List<LinkPlay>> { callback.onLinksLoaded(it) },
        Consumer<Throwable> { log(Exception(it)) }
      )
  }

  interface Api {
    /**
     * The fixed watchsb header goes with every getPage request.
     */
    @Headers("watchsb: sbstream")
    @GET fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
  }
}
