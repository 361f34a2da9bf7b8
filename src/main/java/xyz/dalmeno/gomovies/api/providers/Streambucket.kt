/*
 * Turns an embed page into a list of HLS links, one for each resolution listed in its master
 * playlist. parseLink runs loadLinks on an IO thread and passes the list to the listener on the
 * main thread. loadLinks fetches the page and runs a bundled script on the page's packed call
 * arguments inside a Duktape engine. That yields a JSON player config whose "file" field names the
 * playlist, which is fetched next. Every request goes through one lazily built Api.
 */
package xyz.dalmeno.gomovies.api.providers

import android.content.Context
import com.squareup.duktape.Duktape
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.Consumer
import unnamed.GET
import unnamed.Header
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
import unnamed.extractHostName
import unnamed.findFirstMatch
import unnamed.findGroup
import unnamed.log
import unnamed.readText
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig
import java.io.IOException
import java.util.regex.Pattern

object Streambucket {
  // The getApi() below takes the getter's JVM name
  @get:JvmName("apiValue")
  lateinit var api: Api

  fun loadLinks(originalLink: LinkPlay, context: Context, emitter: ObservableEmitter<List<LinkPlay>>) {
    val link = originalLink.resolvedLink
    // The host name is looked up in AppConfig with true as the default, so an unlisted host is
    // tried; when the flag is false no list is emitted, only completion.
    if (AppConfig.getBoolean(extractHostName(link), true)) {
      val links = ArrayList<LinkPlay>()
      // use closes the engine when the block ends, even after an exception; the exception is
      // logged and links keeps whatever was added before it.
      Duktape.create().use { duktape ->
        try {
          val responseText = getApi().getPage(link, originalLink.referer).executeToString()
          // Captures the arguments of the first call whose first argument is a quoted string, e.g.
          // ("abc",12,'x') gives "abc",12,'x'; an empty result skips straight to emitting an empty
          // list.
          val scriptParameter = findGroup(responseText, "\\((\"[^\"]+\",[^)]+)\\)", 1)
          if (scriptParameter.isNotEmpty()) {
            // Run the bundled script on the page's packed arguments to get the player config
            val scriptText = readScript(context.applicationContext).replace("{params}", scriptParameter)
            val jsonResult = duktape.evaluate(scriptText) as String
            // Keeps the first brace-delimited span and quotes bare keys that precede a string
            // value, so {file:"a.m3u8"} becomes {"file":"a.m3u8"} and JSONObject can parse it.
            val jsonText = findFirstMatch(jsonResult, "\\{.+\\}")
              .replace("([^\\{,:]+):\"".toRegex()) { "\"${it.groupValues[1]}\":\"" }
            val playlistLink = JSONObject(jsonText).getString("file")
            val responseText2 = getApi().getPage(playlistLink, link).executeToString()
            // Group 1 is the height from RESOLUTION and group 2 the URI on the next line, so
            // 1280x720 gives quality 720.
            val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(responseText2)
            while (matcher.find()) {
              var url = matcher.group(2)!!
              val quality = matcher.group(1)!!.toInt()
              if (!url.startsWith("http")) {
                url = if (!url.startsWith("/")) findFirstMatch(playlistLink, "http.+\\/") + url
                else extractBaseUrl(playlistLink) + url
              }
              links.add(LinkPlay(url, originalLink.label, quality, referer = link, type = "hls"))
            }
          }
        } catch (ex: Exception) { log(ex) }
      }

      emitter.onNext(links)
    }

    emitter.onComplete()
  }

  /**
   * Synchronized so that concurrent first calls build a single client.
   */
  @Synchronized fun getApi(): Api {
    if (!::api.isInitialized) {
      val builder = OkHttpClient.Builder()
      builder.addInterceptor(BaseUrlInterceptor("https://streambucket.net"))
      builder.addInterceptor(RefererInterceptor("https://streambucket.net"))
      builder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
      api = Retrofit.Builder()
        .baseUrl("https://streambucket.net")
        .addCallAdapterFactory(PlatformExecutor.defaultCallAdapterFactory())
        .client(builder.build())
        .build()
        .create(Api::class.java)
    }
    return api
  }

  /**
   * A missing asset throws IOException; inside loadLinks it is caught and logged.
   */
  @Throws(IOException::class) fun readScript(context: Context): String =
    context.assets.open("streambucket.js").readText()

  fun parseLink(context: Context, originalLink: LinkPlay, callback: LinkPlayListener) {
    // Errors that reach the subscriber are only logged, and the listener is not called.
    Observable.create<List<LinkPlay>> { emitter -> loadLinks(originalLink, context, emitter) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        Consumer<List<LinkPlay>> { callback.onLinksLoaded(it) },
        Consumer<Throwable> { log(Exception(it)) }
      )
  }

  interface Api {
    @GET fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
  }
}
