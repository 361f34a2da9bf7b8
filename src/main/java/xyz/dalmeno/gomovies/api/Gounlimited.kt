/*
 * Resolves a host page to direct video links. fetchPage downloads the page, the packed player
 * script is found and unpacked, and the sources array inside it is read in one of two shapes.
 * getApi lazily builds and caches the Retrofit client. The work runs on the io scheduler, and the
 * listener is called on the main thread only when a script was found and unpacked to non-empty
 * text; otherwise, or on any error, the stream just completes, with errors logged.
 */
package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener
import unnamed.findFirstMatch
import xyz.dalmeno.gomovies.model.LinkPlay

object Gounlimited {
  private var api : GounlimitedApi? = null
  private const val HOST = "https://gounlimited.to"

  interface GounlimitedApi {
    @unnamed.GET
    fun fetchPage(@unnamed.Url url: String): unnamed.ApiCall<unnamed.HttpResponseBody>
  }

  /**
   * Uses the same lazy, synchronized caching as the other host clients, so only one client is ever
   * stored.
   */
  @Synchronized fun getApi(): GounlimitedApi {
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
    return retrofit.create(GounlimitedApi::class.java).also { this.api = it }
  }

  fun parseLinks(url : String, label : String, callback: LinkPlayListener){
    unnamed.Observable.create<List<LinkPlay>> {emitter ->
      try{
        val response = getApi().fetchPage(url).execute()
        val body = response.body()!!.string()
        // packed player script
        val temp = body.findFirstMatch("eval.+split\\('\\|.+")

        if(temp.isNotEmpty()){
          val unpacked = unnamed.PackedScriptUnpacker(temp).unpack()
          if(unpacked.isNotEmpty()) {
            val links = mutableListOf<LinkPlay>()
            // In the first shape, the array holds quoted URL strings, matched from an opening ["
            // up to the first closing bracket, with no nested '['.
            val sources = unpacked.findFirstMatch("\\[\\\"[^\\[]+\\]")
            if(sources.isNotEmpty()){
              val jsonArray = org.json.JSONArray(sources)
              for (i in 0 until jsonArray.length()) {
                val source = jsonArray.getString(i)
                // In both branches, any source whose URL contains small3 is skipped.
                if(source.contains("small3")) continue
                links.add(LinkPlay(source, label))
              }
            }else{
              // source objects with unquoted keys
              val jsonArray = org.json.JSONArray(unpacked.findFirstMatch("\\[[^\\[]+\\]")
                  .replace("src:", "\"src\":")
                  .replace("type:", "\"type\":")
                  .replace("res:", "\"res\":")
                  .replace("label:", "\"label\":"))
              for (i in 0 until jsonArray.length()) {
                // Each object must hold src and an integer res. Otherwise getString or getInt
                // throws, and the catch discards every link gathered so far.
                val obj = jsonArray.getJSONObject(i)
                val source = obj.getString("src")
                val resolution = obj.getInt("res")
                if(source.contains("small3")) continue
                links.add(LinkPlay(source, label, resolution))
              }
            }

            // The list is emitted even when empty, as long as unpacking produced text.
            emitter.onNext(links)
          }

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
