/*
 * Builds the FreeMoviesCinema search client. The shared Api instance is created on first access
 * with the base URL, referer and logging interceptors, and search returns the raw result page for
 * callers to parse.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The FreeMoviesCinema site. Its requests go where the remote config points the site. */
object Freemoviescinema {
    /**
     * This is read once, when the object initialises, and the client built later uses this value.
     */
    val baseUrl: String = AnimeSource.FREEMOVIESCINEMA.url

    interface Api {
        /** The search page: each title found is a div.movie-item. */
        @GET("/search")
        fun search(@Query("q") keyword: String): ApiCall<ResponseBody>

        companion object {
            // The cache lives in Api's companion, so callers reach it as
            // Freemoviescinema.Api.instance.
            private var api: Api? = null

            /** Built once, on first use. */
            @get:Synchronized
            val instance: Api
                get() {
                    // The synchronized getter stops concurrent first calls from building two
                    // clients.
                    if (api == null) {
                        // The logging interceptor is set to level NONE, so it records nothing.
                        val client = OkHttpClient.Builder()
                            .addInterceptor(BaseUrlInterceptor(baseUrl))
                            .addInterceptor(RefererInterceptor(baseUrl))
                            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                            .build()
                        // No converter factory is added, so Retrofit's built-in converter returns
                        // the ResponseBody unchanged.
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
    }
}
