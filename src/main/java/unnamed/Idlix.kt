package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The IDLIX site (a DooPlay WordPress theme): its pages and the theme's player ajax. The built-in
 * base URL is an address the remote config ("idlix") is meant to replace.
 */
object Idlix {

    val baseUrl: String = AnimeSource.IDLIX.url

    private lateinit var api: Api

    /**
     * Synchronized so threads racing on the first call build only one client and one Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttp = OkHttpClient.Builder().apply {
                // BaseUrlInterceptor runs first, so the host is rewritten before Referer and
                // Origin are filled in. Those headers still name the built-in baseUrl.
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // With Level.NONE the interceptor stays in the chain but logs nothing. Raise
                    // the level to see traffic.
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(okHttp)
                .build().create(Api::class.java)
        }
        return api
    }

    /**
     * Returns the same instance as getApi(), and reading it first triggers the build.
     */
    val instance: Api get() = getApi()

    interface Api {
        // There is no path here, so @Url must carry a full URL or one relative to baseUrl.
        @GET
        fun page(@Url url: String, @Header("Referer") referer: String = "$baseUrl/"): ApiCall<ResponseBody>

        /** The theme's player ajax: the form "action=doo_player_ajax&post=..&nume=..&type=..". */
        @POST("/wp-admin/admin-ajax.php")
        fun post(@Body body: RequestBody, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }
}
