/*
 * Holds one Retrofit client for the S_2EMBED site, built on the first read of instance and reused
 * afterwards. Its single request fetches any full URL with a Referer header given by the caller.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The S_2EMBED site's client. */
object TwoEmbedApi {
    interface Api {
        @GET
        fun request(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * This is read once, when the object is initialised, and the client built later uses that
     * value.
     */
    val baseUrl: String = AnimeSource.S_2EMBED.url

    private lateinit var api: Api

    /**
     * The getter is synchronized, so parallel first reads build only one client.
     */
    @get:Synchronized
    val instance: Api
        get() {
            if (!::api.isInitialized) {
                val client = OkHttpClient.Builder().apply {
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    addInterceptor(HttpLoggingInterceptor().apply {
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
