package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import xyz.dalmeno.gomovies.model.AnimeSource

object Soap2Day {
    /**
     * Every request sends a Referer header; search defaults it to baseUrl.
     */
    interface Api {
        @FormUrlEncoded
        @POST("/home/index/GetMInfoAjax")
        fun getMovieInfo(@Field("pass") entityName: String, @Field("param") param: String, @Field("e2") e2: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        @GET("/search/keyword/{keyword}")
        fun search(@Path("keyword") keyword: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        @GET
        fun fetchUrl(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        @FormUrlEncoded
        @POST("/home/index/GetEInfoAjax")
        fun getEpisodeInfo(@Field("pass") entityName: String, @Field("param") param: String, @Field("e2") e2: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.SOAP2DAY.url
    /**
     * Computed once from baseUrl when the object is first initialised.
     */
    val urlKey = UrlHelper.encode(baseUrl)
    private lateinit var api: Api

    /**
     * Synchronized so concurrent first calls build only one Api instance.
     */
    @Synchronized
    fun getApi(): Api {
        // Built lazily on first use and reused for every later call.
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.OkHttpClientBuilder().apply {
                // Interceptors run in the order they are added here.
                addInterceptor(BaseUrlInterceptor(baseUrl, urlKey))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // Level NONE means this interceptor logs nothing.
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }
            // The same baseUrl is given to Retrofit and to the interceptors above.
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                .addConverterFactory(JsonConverterFactory.create())
                .client(clientBuilder.build())
                .build().create(Api::class.java)
        }
        return api
    }
}
