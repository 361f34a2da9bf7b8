package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The MOVIESJOY site's client (the site has CINEB's theme, so the same calls). A title is asked for
 * by its number (the digits that end its page link); the ajax calls send the title's page as
 * Referer.
 */
object MoviesJoy {
    interface Api {
        /** The quick search: links to the titles found, each with its name and its year and type. */
        @FormUrlEncoded
        @POST("/ajax/search")
        fun search(@Field("keyword") keyword: String): ApiCall<ResponseBody>

        /** A title's page. */
        @GET
        fun details(@Url url: String): ApiCall<ResponseBody>

        /** A series' seasons: links holding each season's data-id. */
        @GET("/ajax/v2/tv/seasons/{id}")
        fun seasons(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A season's episodes: links holding each episode's data-id. */
        @GET("/ajax/v2/season/episodes/{id}")
        fun episodes(@Path("id") seasonId: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A film's servers: links holding each server's data-linkid and its watch page. */
        @GET("/ajax/movie/episodes/{id}")
        fun movieServers(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** An episode's servers: links holding each server's data-id. */
        @GET("/ajax/v2/episode/servers/{id}")
        fun episodeServers(@Path("id") episodeId: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A server's embed page, as JSON whose "link" is the page's address. */
        @GET("/ajax/get_link/{id}")
        fun link(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * The site's address from AnimeSource. The Retrofit base URL and both interceptors are built
     * from this one value, so they always agree.
     */
    val baseUrl: String = AnimeSource.MOVIESJOY.url

    /**
     * Null until the first read of instance, and written only inside its synchronized getter.
     */
    private var api: Api? = null

    /** Built once, on first use. */
    @get:Synchronized
    val instance: Api
        get() {
            // The getter is synchronized, so threads racing on the first read build only one
            // client and one Api.
            if (api == null) {
                // Interceptors run in the order added: the base URL one, then Referer, then
                // logging. Logging is at level NONE, which records nothing.
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(RefererInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                    .build()
                api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .build()
                    .create(Api::class.java)
            }
            // Set just above or on an earlier read, so it is not null here.
            return api!!
        }
}
