/*
 * Holds one Retrofit client for the UNIQUESTREAM site, built on the first read of instance and
 * reused afterwards. It can fetch any full URL, using the site's base URL as the default Referer.
 * It can also post a form body to the site's admin-ajax endpoint to get a post's player.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The UNIQUESTREAM site's client. */
object Uniquestream {
    interface Api {
        @GET
        fun getUrlWithReferer(@Url url: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        /** The player of a post, as JSON with its embed_url. */
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun ajaxPlayer(@Body body: RequestBody, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.UNIQUESTREAM.url

    private lateinit var api: Api

    /**
     * The getter is synchronized, so concurrent first reads create the client once; later reads
     * return it unchanged.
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
