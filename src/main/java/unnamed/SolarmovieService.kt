/*
 * Builds one lazily created Retrofit client for the SOLARMOVIE site and declares its four
 * requests: a keyword search, a title-info call by id, and two page fetches by full URL. Callers
 * go through ServiceUrls.service(), which creates the client on its first call and returns that
 * same instance afterwards. Every request passes through the base-URL and referer interceptors
 * before it is sent.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The SOLARMOVIE site's client. */
object SolarmovieService {
    interface Api {
        @GET("/search/{keyword}")
        fun search(@Path("keyword") keyword: String, @Header("Referer") referer: String = ServiceUrls.baseUrl()): ApiCall<ResponseBody>

        /** The title's information as JSON: data.release, data.country. */
        @GET("/ajax/movie_info/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun detail(@Path("id") id: String): ApiCall<ResponseBody>

        /** A page of the site, such as the title's watching page with its episode list. */
        @GET
        fun detail(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A streaming page with its list of servers. */
        @GET
        fun servers(@Url url: String, @Header("Referer") referer: String = ServiceUrls.baseUrl()): ApiCall<ResponseBody>
    }

    object ServiceUrls {
        private lateinit var api: Api

        fun baseUrl(): String = AnimeSource.SOLARMOVIE.url

        @Synchronized
        fun service(): Api {
            // The check and the assignment run under @Synchronized, so callers racing on the first
            // call build only one client. The base URL is read only here, on that first call.
            if (!::api.isInitialized) {
                val baseUrl = baseUrl()
                val client = OkHttpClient.Builder().apply {
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    addInterceptor(HttpLoggingInterceptor().apply {
                        // Level NONE keeps the logger in the chain but makes it write nothing.
                        level = HttpLoggingInterceptor.Level.NONE
                    })
                }.build()
                api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(client)
                    .build().create(Api::class.java)
            }
            return api
        }
    }
}
