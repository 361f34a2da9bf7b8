package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The Afdah site's client. Its requests go where the remote config points the site. */
object AfdahApi {
    interface Api {
        @GET
        fun page(@Url url: String): ApiCall<ResponseBody>

        /** The search service answers a keyword that the site's search script encrypted. */
        @FormUrlEncoded
        @POST
        fun search(@Url url: String, @Field("process") process: String): ApiCall<ResponseBody>
    }

    /**
     * Captured once when the object initialises, then given to Retrofit and both interceptors.
     */
    val baseUrl: String = AnimeSource.AFDAH.url

    private var api: Api? = null

    /** Built once, on first use. */
    @get:Synchronized
    val instance: Api
        get() {
            // Checked under the getter's lock, so concurrent first calls build a single client.
            if (api == null) {
                // Logging stays at NONE, so the interceptor is in the chain but writes nothing.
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
