package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The MOVIESTARS site: its search, a title's episode list (film or series, by the title's number)
 * and the episode pages, each sending the page it came from as Referer.
 */
object Moviestars {

    /**
     * Also makes the search's default Referer, "<baseUrl>/".
     */
    val baseUrl: String = AnimeSource.MOVIESTARS.url

    /**
     * Read only through getApi(), which checks isInitialized first, so it is never read unset.
     */
    private lateinit var api: Api

    /**
     * Synchronized so threads racing on the first call build only one client and one Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            // Interceptors run in the order added: the base URL one, then Referer, then logging.
            // Logging is at level NONE, which records nothing.
            val okHttp = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .build().create(Api::class.java)
        }
        return api
    }

    /**
     * Returns the same object as getApi(), for callers that read a property.
     */
    val instance: Api get() = getApi()

    interface Api {
        /** The search page: div.flw-item entries. */
        @GET("/search/{keyword}")
        fun search(@Path("keyword") keyword: String, @Header("Referer") referer: String = "$baseUrl/"): ApiCall<ResponseBody>

        /** A film's episode list: links holding each episode's page in iframe-url. */
        @GET("/ajax/movie/episodes/{id}")
        fun getMovieEpisodes(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A series' episode list: links holding each episode's page in iframe-url. */
        @GET("/ajax/tv/episodes/{id}")
        fun getTvEpisodes(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** An episode's page, or a player page that lists servers. */
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }
}
