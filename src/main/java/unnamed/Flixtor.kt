package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The Flixtor site's client. Its requests go where the remote config points the site. */
object Flixtor {
    interface Api {
        /** The search page: each title found is a link in a div.ml-item. */
        @GET("/")
        fun search(@Query("s") keyword: String): ApiCall<ResponseBody>

        /** A page of the site or of a player it embeds, sent with the page it was found on. */
        @GET
        fun page(@Url url: String, @Header("Referer") referer: String = "$baseUrl/"): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.FLIXTOR.url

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
                // No converter is added, so pages come back as raw HTML.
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
