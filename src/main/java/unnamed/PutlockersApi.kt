/*
 * Builds the one Retrofit client for the PUTLOCKERS site on first use and returns it from then on.
 * getApi() checks the lateinit field under the object's lock, so callers on any thread share a
 * single OkHttp client, whose interceptors take the site's base URL.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/** The PUTLOCKERS site: its search and its title and player pages. */
object PutlockersApi {

    val baseUrl: String = AnimeSource.PUTLOCKERS.url

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttp = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // At level NONE the logging interceptor stays in the chain but logs nothing.
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .build().create(Api::class.java)
        }
        return api
    }

    interface Api {
        /** The search page: div.ml-item entries. */
        @GET("/search-movies/{keyword}.html")
        fun search(@Path("keyword") keyword: String): ApiCall<ResponseBody>

        /** A title's page, or an episode's player page. */
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String = "$baseUrl/"): ApiCall<ResponseBody>
    }
}
