/*
 * Gets direct video files for an embed link of the form .../v/<id>. It POSTs a form to the source
 * API and reads each file and quality label from the JSON reply. getApi lazily builds the cached
 * Retrofit client. parseLinks runs the request on the io scheduler and calls the listener on the
 * main thread. Any network or parse failure is logged, and no links are sent.
 */
package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener
import unnamed.findFirstMatch
import xyz.dalmeno.gomovies.model.LinkPlay

object Layarkacaxxi {
  private var api : LayarkacaxxiApi? = null
  private const val HOST = "https://layarkacaxxi.org"

  interface LayarkacaxxiApi {
    /**
     * The request is sent as an AJAX-style form post, and the Referer header supplied per call
     * carries the embed link.
     */
    @unnamed.Headers("X-Requested-With: XMLHttpRequest")
    @unnamed.FormUrlEncoded
    @unnamed.POST("/api/source/{id}")
    fun getSourceLinks(
        @unnamed.Path("id") id : String,
        @unnamed.FieldMap params : Map<String, String>,
        @unnamed.Header("Referer") referer: String
    ): unnamed.ApiCall<unnamed.HttpResponseBody>
  }

  @Synchronized fun getApi(): LayarkacaxxiApi {
    val api = api
    if(api != null) return api
    val client = okhttp3.OkHttpClient.Builder()
    client.addInterceptor(unnamed.BaseUrlInterceptor(HOST))
    client.addInterceptor(unnamed.RefererInterceptor(HOST))
    var httpLoggingInterceptor = okhttp3.logging.HttpLoggingInterceptor()
    httpLoggingInterceptor.level = okhttp3.logging.HttpLoggingInterceptor.Level.NONE
    client.addInterceptor(httpLoggingInterceptor)
    val retrofit = retrofit2.Retrofit.Builder()
        .baseUrl(HOST)
        .addCallAdapterFactory(unnamed.PlatformExecutor.create())
        .client(client.build())
        .build()
    return retrofit.create(LayarkacaxxiApi::class.java).also { this.api = it }
  }

  fun parseLinks(linkEmbed : String, label : String, callback: LinkPlayListener){
    unnamed.Observable.create<List<LinkPlay>> {emitter ->
      try{
        // Takes everything after "/v/". For ".../v/abc123" this is "abc123"; a link without "/v/"
        // makes no request and sends no links.
        val videoId = linkEmbed.findFirstMatch("(?<=\\/v\\/).+")
        if(videoId.isNotEmpty()){
          val params = hashMapOf<String, String>()
          params["r"] = ""
          params["d"] = "layarkacaxxi.org"
          val respSources = getApi().getSourceLinks(videoId, params, linkEmbed).execute()
          val body = respSources.body()!!.string()
          // The reply must be an object whose data array holds objects with file and label
          // strings.
          val jsonArray = org.json.JSONObject(body).getJSONArray("data")
          val links = mutableListOf<LinkPlay>()
          for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val file = jsonObject.getString("file")
            val resolution = jsonObject.getString("label")
            // A label like "720p" becomes 720. A label that is not numeric once p is removed makes
            // toInt throw, which drops the whole list. The embed link is kept on each entry as
            // referer.
            val linkPlay = LinkPlay(file, label, resolution.replace("p", "").toInt(), referer = linkEmbed)
            links.add(linkPlay)
          }
          emitter.onNext(links)
        }

      }catch(e : Exception){
        unnamed.Logger.log(e)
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
