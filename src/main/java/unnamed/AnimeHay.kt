package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The AnimeHay site's client. Its requests go where the remote config points the site. */
object AnimeHay {
    interface Api {
        @GET
        fun get(@Url url: String): ApiCall<ResponseBody>

        /**
         * Two getWithReferer overloads: this one takes a full url and a Referer, the other a
         * search slug.
         */
        @GET
        fun getWithReferer(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** The search page of a keyword written as a slug, e.g. "one-piece". */
        @GET("/tim-kiem/{keyword}.html")
        fun getWithReferer(@Path("keyword") keyword: String): ApiCall<ResponseBody>
    }

    /**
     * Captured once when the object initialises, then given to Retrofit and both interceptors.
     */
    val baseUrl: String = AnimeSource.ANIMEHAY.url

    private var api: Api? = null

    /** Built once, on first use. */
    @get:Synchronized
    val instance: Api
        get() {
            // Checked under the getter's lock, so concurrent first calls build a single client.
            if (api == null) {
                // Logging stays at NONE, so requests are not written to the log.
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                    .build()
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
