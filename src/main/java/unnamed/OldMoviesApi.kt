package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/** The OLDMOVIES site (a WordPress blog): its search and its article pages. */
object OldMoviesApi {

    val baseUrl: String = AnimeSource.OLDMOVIES.url

    /**
     * Read only through getService(), which checks isInitialized first.
     */
    private lateinit var service: Service

    /**
     * Synchronized so threads racing on the first call build only one client and one Service.
     */
    @Synchronized
    fun getService(): Service {
        if (!::service.isInitialized) {
            // Interceptors run in the order added: the base URL one, then Referer, then logging.
            // Logging is at level NONE, which records nothing.
            val okHttp = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }.build()
            service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .build().create(Service::class.java)
        }
        return service
    }

    /**
     * The search sends the keyword as query "s", so search("night") asks for "/?s=night".
     */
    interface Service {
        /** The blog's search: the articles found, each with its link and its title. */
        @GET("/")
        fun search(@Query("s") keyword: String): ApiCall<ResponseBody>

        /** An article's page. */
        @GET
        fun episode(@Url url: String): ApiCall<ResponseBody>
    }
}
