package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import xyz.dalmeno.gomovies.model.AnimeSource

object MovieApiHolder {
    interface MovieApi {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        @GET("/index.php?do=search&subaction=search")
        fun search(
            @Query("story") keyword: String,
            @Header("Referer") referer: String = baseUrl
        ): ApiCall<ResponseBody>

        /** A page of the site, such as a title's page with its players. */
        @GET
        fun apiSync(@Url url: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>
    }


    private val BASE_URL = AnimeSource.XCINE.url


    val baseUrl: String
        get() = BASE_URL

    private var apiService: MovieApi? = null

    /**
     * The synchronized getter builds the client once and then returns the cached instance.
     */
    @get:Synchronized
    val api: MovieApi
        get() {
            if (apiService == null) {
                val newBuilder = OkHttpClientBuilder()
                val baseUrl = BASE_URL
                newBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
                // Interceptors run in the order added. Logging comes last, so it would see headers
                // added before it; at level NONE it logs nothing.
                newBuilder.addInterceptor(RefererInterceptor(baseUrl))
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.NONE
                newBuilder.addInterceptor(interceptor)
                apiService = RetrofitBuilder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ApiConverterFactory.create())
                    .client(newBuilder.build())
                    .build()
                    .create(MovieApi::class.java)
            }
            return apiService!!
        }

    /** The client, under the name the XCINE loader calls it by. */
    val instance: MovieApi
        get() = api
}

/** MovieApiHolder is the XCINE site's client. */
typealias Xcine = MovieApiHolder

/** Its calls give plain bodies, so it needs no converter of its own. */
typealias ApiConverterFactory = JsonConverterFactory
