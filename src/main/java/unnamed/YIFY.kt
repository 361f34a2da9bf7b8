package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/** The YIFY subtitles site's client. Its requests go where the remote config points the site. */
object YIFY {
    interface Api {
        /** The page that lists a film's subtitles, by its IMDb id ("tt0133093"). */
        @GET("movie-imdb/{imdb}")
        fun movieUrl(@Path("imdb") imdb: String): ApiCall<ResponseBody>
    }

    const val baseUrl: String = "https://yifysubtitles.ch"

    private var api: Api? = null

    /** Built once, on first use. */
    @get:Synchronized
    val instance: Api
        get() {
            if (api == null) {
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                    .build()
                api = Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(client)
                    .build()
                    .create(Api::class.java)
            }
            return api!!
        }
}
