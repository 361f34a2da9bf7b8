/*
 * Lazily builds a single Retrofit service for Api and hands it out through getApi. Its HTTP client
 * runs three interceptors in order: base URL and user agent, then referer, then a logging
 * interceptor set to NONE, which writes nothing. That client backs a Retrofit instance with the
 * platform call adapter and the JSON converter.
 */
package unnamed

import okhttp3.OkHttpClient as HttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit as RestClient

object ApiClient4 {
    /**
     * Request definitions for the backend.
     */
    interface Api {
        @Headers("accept: application/json, text/plain, */*")
        @POST("/api/notfound")
        fun fetchNotFound(@Body params: RequestBodyHolder):
            ApiCall<JSONObject>

    }

    private var api: Api? = null

    private const val BASE_URL = "https://api.example"

    const val USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36"


    @Synchronized
    fun getApi(): Api {
        // The first call builds the service and caches it in api; later calls return the cached
        // one. @Synchronized keeps two concurrent first calls from building it twice.
        if (api == null) {
            api = HttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor(BASE_URL, USER_AGENT))
                .addInterceptor(RefererInterceptor(BASE_URL))
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                })
                .let {
                    RestClient.Builder()
                        .baseUrl(BASE_URL)
                        .addCallAdapterFactory(PlatformExecutor.create())
                        .addConverterFactory(JsonConverterFactory.create())
                        .client(it.build())
                        .build()
                        .create(Api::class.java)
                }!!
        }
        return api!!
    }
}
