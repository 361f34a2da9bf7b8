package unnamed

import okhttp3.logging.HttpLoggingInterceptor

import xyz.dalmeno.gomovies.model.AnimeSource

object ApiClient2 {

    val baseUrl = AnimeSource.LOOKMOVIE.url

    private val defaultHeaders: String = HeaderGenerator.generate(false)

    private lateinit var api: Api

    /**
     * Synchronized so threads racing on the first call build only one client and one Api.
     */
    @Synchronized
    public fun getApi(): Api {
        if (!::api.isInitialized) {
            // OkHttp runs these interceptors in the order added, so logging sees each request
            // after the base-URL and Referer steps.
            val okHttp = OkHttpClient.Builder().apply {
                this.addInterceptor(
                    BaseUrlInterceptor(
                        baseUrl,
                        defaultHeaders
                    )
                )
                this.addInterceptor(
                    RefererInterceptor(baseUrl)
                )
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // Level.NONE writes no log output even though the interceptor stays in the
                    // chain.
                    this.setLevel(HttpLoggingInterceptor.Level.NONE)
                }
                this.addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder().apply {
                this.baseUrl(baseUrl)
                this.addCallAdapterFactory(PlatformExecutor.create())
                this.addConverterFactory(ConverterFactories.create())
                this.client(okHttp)
            }.build().create(Api::class.java)
        }

        return api
    }

    interface Api {
        /**
         * The leading slash resolves against the host root, so any path part of baseUrl is
         * dropped.
         */
        @GET("/api/v1/{type}/do-search/")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(
            @Path("type") type: String,
            @Query("q") keyword: String,
            @Header("Referer") referer: String = "$baseUrl/"
        ): ApiCall<ResponseBody>

        @GET
        fun tokenShow(
            @Url url: String,
            @Header("Referer") referer: String = "$baseUrl/",
            @Header("Origin") origin: String = baseUrl
        ): ApiCall<ResponseBody>

        @GET
        fun tokenMovie(
            @Url url: String,
            @Header("Referer") referer: String = "$baseUrl/",
            @Header("Origin") origin: String = baseUrl
        ): ApiCall<ResponseBody>

        @GET
        fun pageSync(
            @Url url: String,
            @Header("Referer") referer: String = baseUrl
        ): ApiCall<ResponseBody>

    }

}
