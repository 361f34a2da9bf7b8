package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The PUTLOCKER site: its search and title pages, and the ajax calls that list a season's episodes,
 * an episode's servers and a server's embed, each keyed by the ids the previous one gave and
 * sending the title's watch page as Referer. The ajax replies are JSON.
 */
object PutlockerApi {

    /**
     * Private; other code reads it through baseUrl().
     */
    private val BASE_URL = AnimeSource.PUTLOCKER.url

    fun baseUrl(): String = BASE_URL

    /**
     * Read only through service(), which checks isInitialized first.
     */
    private lateinit var api: Service

    /**
     * Synchronized so threads racing on the first call build only one client and one Service.
     */
    @Synchronized
    fun service(): Service {
        if (!::api.isInitialized) {
            // Interceptors run in the order added: the base URL one, then Referer, then logging.
            // Logging is at level NONE, which records nothing.
            val okHttp = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(BASE_URL))
                addInterceptor(RefererInterceptor(BASE_URL))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttp)
                .build().create(Service::class.java)
        }
        return api
    }

    /**
     * Because search's keyword is encoded = true, '+' goes out as-is: "dark+knight" stays
     * "dark+knight". The ajax calls chain: an episode link gives the servers' tag, and a server
     * link gives the embed's tag. Serial 123, season 2 gives tag "123_2". Each ajax call sends
     * X-Requested-With and the watch page as Referer.
     */
    interface Service {
        /** The search page; the keyword comes with its spaces already made '+'. */
        @GET("/movie/search/{keyword}")
        fun search(@Path("keyword", encoded = true) keyword: String): ApiCall<ResponseBody>

        /** A title's page. */
        @GET
        fun getDetails(@Url url: String): ApiCall<ResponseBody>

        /** A season's episodes ("<serial>_<season>"): JSON whose "html" holds the episode links. */
        @GET("/ajax/movie_episodes/{tag}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun getEpisodes(@Path("tag") tag: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** An episode's servers: JSON whose "html" holds the server links of div#servers-list. */
        @GET("/ajax/movie_servers/{tag}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun getServers(@Path("tag") tag: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A server's embed ("<server id>_<server name>"): JSON whose "src" is the embed's address. */
        @GET("/ajax/movie_embed/{tag}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun getEmbed(@Path("tag") tag: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }
}
