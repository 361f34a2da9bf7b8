package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The Bflix site's client. Its requests go where the remote config points the site. A title is
 * asked for by its number (the digits that end its page link); the ajax calls send the title's page
 * as Referer.
 */
object Bflix {
    /**
     * Series go seasons, episodes, episodeServers, embedLink; films go movieServers, embedLink.
     * Each step's HTML carries the data-id or data-linkid the next step takes.
     */
    interface Api {
        /** The search page of a keyword written as a slug, e.g. "the-batman". */
        @GET("/search/{keyword}")
        fun search(@Path("keyword") keyword: String): ApiCall<ResponseBody>

        /**
         * Takes a full url; a relative path resolves against baseUrl.
         */
        @GET
        fun page(@Url url: String): ApiCall<ResponseBody>

        /** A series' seasons: links holding each season's data-id. */
        @GET("/ajax/v2/tv/seasons/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun seasons(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A season's episodes: links holding each episode's data-id. */
        @GET("/ajax/v2/season/episodes/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun episodes(@Path("id") seasonId: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A film's servers: links holding each server's data-linkid. */
        @GET("/ajax/movie/episodes/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun movieServers(@Path("id") id: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** An episode's servers: links holding each server's data-linkid. */
        @GET("/ajax/v2/episode/servers/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun episodeServers(@Path("id") episodeId: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A server's embed page, as JSON whose "link" is the page's address. */
        @GET("/ajax/get_link/{id}")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun embedLink(@Path("id") linkId: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * Captured once when the object initialises, then given to Retrofit and both interceptors.
     */
    val baseUrl: String = AnimeSource.BFLIX.url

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
