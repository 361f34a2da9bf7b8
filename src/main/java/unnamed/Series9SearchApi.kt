/*
 * Builds one shared Retrofit client for a movie search service on the first request and reuses it
 * afterwards. Requests pass through interceptors that set the base URL and referer, then through a
 * logger that stays silent.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import org.json.JSONObject
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object Series9SearchApi {
    private lateinit var api: MovieSearchApi

    @JvmField
    val BASE_URL = "https://searchmovieapi.com"


    /**
     * Synchronized so that concurrent first calls cannot each build and assign a separate client.
     */
    @Synchronized
    fun getApi(): MovieSearchApi {
        if (!::api.isInitialized) {
            api = Retrofit.Builder().apply {
                baseUrl(BASE_URL)
                addConverterFactory(JsonConverterFactory.create())
                addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                client(
                    OkHttpClient.Builder().apply {
                        addInterceptor(BaseUrlInterceptor(BASE_URL))
                        addInterceptor(RefererInterceptor(BASE_URL))
                        val logger = HttpLoggingInterceptor()
                        // Level NONE keeps the logger in the chain without writing any request or
                        // response output.
                        logger.level = HttpLoggingInterceptor.Level.NONE
                        addInterceptor(logger)
                    }.build()
                )
            }.build().create(MovieSearchApi::class.java)
        }
        return api
    }


    interface MovieSearchApi {
        /**
         * The fixed query parameters are part of the path; keyword, Referer and Origin are
         * supplied on each call.
         */
        @GET("/series/ajax/suggest_search?img=%2F%2Fcdn.themovieseries.net%2F&link_web=https%3A%2F%2Fseries9.la%2F")
        fun searchSuggest(
            @Query("keyword") keyword: String,
            @Header("Referer") referer: String,
            @Header("Origin") origin: String,
        ): ApiCall<JSONObject>


    }

}
