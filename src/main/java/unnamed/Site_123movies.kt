package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The SITE_123MOVIES site's client. */
class Site_123movies private constructor() {
    /**
     * search sends keyword with encoded = true, so callers must percent-encode it themselves.
     */
    interface Api {
        /** The search results: a[href] with h3.film-name and div.film-infor. */
        @GET("/ajax/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query(value = "keyword", encoded = true) keyword: String): ApiCall<ResponseBody>

        @GET
        fun loadDetail(@Url url: String): ApiCall<ResponseBody>

        /** The title's watching page: its episodes (ul.episodes a[data-id]) and servers (span.tab[data-name]). */
        @GET("/{type}/{slug}/watching")
        fun loadWatchPage(@Path("slug") slug: String, @Path("type") type: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** An episode's player on a server, as JSON {"target": ..}. */
        @GET
        @Headers("X-Requested-With: XMLHttpRequest")
        fun load(@Url url: String): ApiCall<JSONObject>

        /**
         * Same name as the JSON load; this overload takes a Referer and returns the raw page.
         */
        @GET
        fun load(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * Built by api() on its first call; reach it only through api().
     */
    private lateinit var service: Api

    fun baseUrl(): String = AnimeSource.SITE_123MOVIES.url

    /**
     * Synchronized so concurrent first calls build one client. The base URL is read then and kept,
     * so a later change to the source's URL doesn't reach it.
     */
    @Synchronized
    fun api(): Api {
        if (!::service.isInitialized) {
            val baseUrl = baseUrl()
            val client = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                })
            }.build()
            service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .addConverterFactory(JsonConverterFactory.create())
                .client(client)
                .build().create(Api::class.java)
        }
        return service
    }

    companion object {
        /**
         * Created once, on first access; lazy's default mode is synchronized.
         */
        val instance: Site_123movies by lazy { Site_123movies() }
    }
}

/** The title as the sites are searched for it, under the name the 123MOVIES loader reads it by. */
val Anime.searchTitle: String get() = searchTitle()
