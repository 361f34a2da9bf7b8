/*
 * Builds one shared HTTP API client for the LOSMOVIES source on first use and hands it out through
 * getApi or instance. The first build adds base-URL, referer and logging interceptors, with
 * logging switched to NONE. Later calls return the cached client.
 */
package unnamed

import okhttp3.logging.HttpLoggingInterceptor

import xyz.dalmeno.gomovies.model.AnimeSource

object LosMoviesApi {
    private lateinit var api: Api
    val baseUrl = AnimeSource.LOSMOVIES.url

    /**
     * Synchronized so two first callers cannot both find api uninitialized and each build a
     * client.
     */
    @Synchronized
    fun getApi() : Api {
        if (!::api.isInitialized) {
            api = RetrofitBuilder().baseUrl(baseUrl).addCallAdapterFactory(PlatformExecutor.defaultExecutor()).client(OkHttpClientBuilder()
                .addInterceptor(BaseUrlInterceptor(baseUrl, false))
                .addInterceptor(RefererInterceptor(baseUrl))
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                .build())
                .build()
                .create(Api::class.java)
        }
        return api
    }

    /** The Api, under the name the LOSMOVIES loader calls it by. */
    val instance: Api get() = getApi()

    /**
     * Both calls send the base URL as Referer unless the caller passes another value.
     */
    interface Api {
        @GET("/display-results?type=movies")
        fun search(@Query("q") keyword: String, @Header("Referer") referer: String = baseUrl) : ApiCall<HttpResponseBody>

        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl) : ApiCall<HttpResponseBody>
    }
}
