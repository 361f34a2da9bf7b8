package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The Fmovies site's client. Its requests go where the remote config points the site. */
object Fmovies {
    /**
     * The answer is JSON but arrives as a raw body. The caller parses it and the HTML inside it.
     */
    interface Api {
        /** The quick search, as JSON whose result.html lists the titles found as a.item links. */
        @GET("/ajax/film/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query("keyword") keyword: String): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.FMOVIES.url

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
                // No converter is added; every answer is a raw ResponseBody.
                api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
            }
            return api!!
        }
}
