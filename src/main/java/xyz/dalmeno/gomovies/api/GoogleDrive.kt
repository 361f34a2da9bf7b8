/*
 * Turns a Drive embed link into playable LinkPlay entries. It takes the document id from the link,
 * requests video info for that id, and decodes the form-encoded reply. parseLinks drives the flow:
 * it gets the cached client from getApi, then runs extractFmtStreamMap and extractTtsUrl on the
 * same reply body. The work runs on the io scheduler and results reach the listener on the main
 * thread, but a failure is only printed and the listener gets nothing.
 */
package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener
import unnamed.findFirstMatch
import xyz.dalmeno.gomovies.model.LinkPlay

object GoogleDrive {
  private var api : GoogleDriveApi? = null
  private const val HOST = "https://drive.google.com"

  interface GoogleDriveApi {
    @unnamed.GET("/get_video_info")
    fun getVideoInfo(@unnamed.Query("docid") docId : String) : unnamed.ApiCall<unnamed.HttpResponseBody>
  }

  /**
   * Returns the URL-decoded ttsurl value with the text after "id=" appended as v, plus a fixed
   * track type and language. Returns an empty string when the field is absent.
   */
  fun extractTtsUrl(srcs : String): String {
    val params = srcs.split("&")
    params.forEach {
      if(it.startsWith("ttsurl=")){
        val raw = java.net.URLDecoder.decode(it.replace("ttsurl=", ""), "UTF-8")
        val id = raw.findFirstMatch("(?<=id\\=)[^&]+")
        return "$raw&v=$id&type=track&lang=id"
      }
    }
    return ""
  }

  /**
   * Returns an empty string when the reply has no fmt_stream_map field.
   */
  fun extractFmtStreamMap(srcs : String): String {
    val params = srcs.split("&")
    params.forEach {
      if(it.startsWith("fmt_stream_map=")){
        return java.net.URLDecoder.decode(it.replace("fmt_stream_map=", ""), "UTF-8")
      }
    }
    return ""
  }

  /**
   * The client is built once and cached in api. The lock stops two threads from each building one,
   * and the local copy lets the null check smart-cast.
   */
  @Synchronized fun getApi(): GoogleDriveApi {
    val api = api
    if(api != null) return api
    val client = okhttp3.OkHttpClient.Builder()
    client.addInterceptor(unnamed.BaseUrlInterceptor(HOST, false))
    client.addInterceptor(unnamed.RefererInterceptor(HOST))
    var httpLoggingInterceptor = okhttp3.logging.HttpLoggingInterceptor()
    httpLoggingInterceptor.level = okhttp3.logging.HttpLoggingInterceptor.Level.NONE
    client.addInterceptor(httpLoggingInterceptor)
    val retrofit = retrofit2.Retrofit.Builder()
        .baseUrl(HOST)
        .addCallAdapterFactory(unnamed.PlatformExecutor.create())
        .client(client.build())
        .build()
    return retrofit.create(GoogleDriveApi::class.java).also { this.api = it }
  }

  fun parseLinks(linkEmbed : String, label : String, subtitle : String, callback: LinkPlayListener){
    unnamed.Observable.create<List<LinkPlay>> {emitter ->
      try{
        val linkDecoded = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(linkEmbed)
        // After HTML entities are unescaped, this takes the first run of 20 or more characters
        // that contains no '.', '=', '&' or '/'.
        val docId = linkDecoded.findFirstMatch("[^\\.\\=\\&\\/]{20,}")
        val links = mutableListOf<LinkPlay>()
        val res = getApi().getVideoInfo(docId).execute()
        val srcs = res.body()!!.string()
        val fmtStreamMap = extractFmtStreamMap(srcs)
        val ttsUrl = extractTtsUrl(srcs)
        // Each comma-separated entry has the form "code|url". For example, "18|<url>" gives
        // g[0]="18" and a 360 link, and any code not listed maps to 1080.
        fmtStreamMap.split(",").forEach {
          val g = it.split("|")
          // stream format code to video height
          val resolution = when(g[0].toInt()){
            22 -> 720
            18 -> 360
            59 -> 480
            else -> 1080
          }
          val file = g[1]
          val linkPlay = LinkPlay(file, label, resolution)
          linkPlay.cookie = unnamed.UrlHelper.getCookie(HOST)
          if(subtitle.isNotEmpty()){
            linkPlay.subtitle = subtitle
          }else{
            linkPlay.subtitle = ttsUrl
            linkPlay.subtitleType = "xml"
          }
          links.add(linkPlay)
        }
        emitter.onNext(links)
      }catch(e : Exception){
        e.printStackTrace()
      }
      emitter.onComplete()
    }
        .subscribeOn(unnamed.Schedulers.io())
        .observeOn(unnamed.AndroidSchedulers.mainThread())
        .subscribe({
          callback.onLinksLoaded(it)
        }, {
          unnamed.Logger.log(java.lang.Exception(it))
        })
  }
}
