package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The Cmovies site's client. Its requests go where the remote config points the site. */
object Cmovies {
    interface Api {
        /**
         * The search, as JSON whose "content" is the HTML of the titles found. The keyword comes
         * with its spaces already turned into '+', so it is sent as it is.
         */
        @GET("/ajax/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query(value = "keyword", encoded = true) keyword: String): ApiCall<JSONObject>

        /**
         * A page by its full address, returned as raw HTML.
         */
        @GET
        fun page(@Url url: String): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.CMOVIES.url

    private var api: Api? = null

    /** Built once, on first use. */
    @get:Synchronized
    val instance: Api
        get() {
            // The getter is synchronized, so only the first caller builds the client.
            if (api == null) {
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                    .build()
                // The JSON converter makes search's JSONObject. page() still gets a raw
                // ResponseBody.
                api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
            }
            return api!!
        }
}

/** The Cmovies client under the name the search calls it by. */
typealias CmoviesApi = Cmovies
