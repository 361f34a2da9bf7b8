/*
 * Resolves an embed link into playable links. It first loads the page to learn the URL it
 * redirects to, then posts the video id to that host's stream API. The API's "result" either names
 * an HLS master playlist, which is fetched and split into one link per variant, or maps quality
 * labels to direct files. parseLinks runs this on an IO thread and hands the list to the listener
 * on the main thread. Every call goes through the single Api built lazily in instance.
 */
package xyz.dalmeno.gomovies.api.providers

import android.annotation.SuppressLint
import java.net.URL
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.Body
import unnamed.Call
import unnamed.Consumer
import unnamed.GET
import unnamed.Header
import unnamed.Headers
import unnamed.LinkPlayListener
import unnamed.Observable
import unnamed.ObservableEmitter
import unnamed.OkHttpClient
import unnamed.POST
import unnamed.PlatformExecutor
import unnamed.RefererInterceptor
import unnamed.RequestBody
import unnamed.ResponseBody
import unnamed.Retrofit
import unnamed.Schedulers
import unnamed.AndroidSchedulers
import unnamed.Url
import unnamed.executeToString
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.log
import unnamed.parseResolution
import unnamed.toRequestBody
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.regex.Pattern

object Streamlare {
  lateinit var api: Api

  fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
    val links = ArrayList<LinkPlay>()
    try {
      val link = originalLink.resolvedLink
      val label = originalLink.label
      // The final URL after redirects, not the input link, sets the host of the API call and its
      // origin and referer headers; the page body is closed unread.
      val response = instance.pageSync(link, link).execute()
      val redirectUrl = response.raw().request.url.toUrl().toString()
      response.body()?.close()
      val body = "{\"id\":\"${findGroup(link, "\\/e\\/([^\\?&\\/]+)", 1)}\"}".toRequestBody()
      val responseText = instance.postJson(
        "${extractBaseUrl(redirectUrl)}/api/video/stream/get", body,
        extractBaseUrl(redirectUrl), redirectUrl
      ).executeToString()
      val json = JSONObject(responseText).getJSONObject("result")
      if (json.has("file")) {
        val urlM3u8 = json.getString("file")
        val playlistResponse = instance.pageSync(urlM3u8, link).executeToString()
        // This pattern needs RESOLUTION to end its line, so a variant line with more attributes
        // after the resolution is not matched.
        val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)").matcher(playlistResponse)
        while (matcher.find()) {
          val quality = matcher.group(1)!!.toInt()
          // URL(base, spec) resolves each variant URI against the playlist URL, so both relative
          // and absolute entries give a full link.
          val url = URL(URL(urlM3u8), matcher.group(2)).toString()
          links.add(LinkPlay(url, label, quality, referer = link))
        }
      } else {
        // Sources keyed by quality label
        for (quality in json.keys()) {
          val source = json.getJSONObject(quality)
          // parseResolution turns the label key into the numeric quality; a value without a "file"
          // string throws and ends the loop, keeping links already added.
          links.add(LinkPlay(source.getString("file"), label, parseResolution(quality), referer = link))
        }
      }
    } catch (ex: Exception) { log(ex) }

    emitter.onNext(links)
    emitter.onComplete()
  }

  val instance: Api
    /**
     * Synchronized lazy creation gives the object one shared Api.
     */
    @Synchronized get() {
      if (!::api.isInitialized) {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(BaseUrlInterceptor("https://slwatch.co"))
        builder.addInterceptor(RefererInterceptor("https://slwatch.co"))
        builder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
        api = Retrofit.Builder()
          .baseUrl("https://slwatch.co")
          .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
          .client(builder.build())
          .build()
          .create(Api::class.java)
      }
      return api
    }

  @SuppressLint("CheckResult")
  fun parseLinks(originalLink: LinkPlay, callback: LinkPlayListener) {
    Observable.create<List<LinkPlay>> { emitter -> loadLinks(originalLink, emitter) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        Consumer<List<LinkPlay>> { callback.onLinksLoaded(it) },
        Consumer<Throwable> { log(Exception(it)) }
      )
  }

  interface Api {
    @GET fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * These fixed headers send postJson as a JSON XMLHttpRequest, with origin and referer supplied
     * on each call.
     */
    @Headers("x-requested-with: XMLHttpRequest", "accept: application/json, text/plain, */*", "content-type: application/json;charset=UTF-8")
    @POST fun postJson(@Url url: String, @Body requestBody: RequestBody,
                       @Header("origin") origin: String, @Header("referer") referer: String): Call<ResponseBody>
  }
}
