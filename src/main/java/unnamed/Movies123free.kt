package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The SITE_123MOVIESFREE site's client. */
object Movies123free {
    /**
     * getAllMovies comes back as an Observable through the Rx adapter, while the rest are plain
     * calls. Referer defaults to baseUrl without a slash, and loadEpisodes needs one passed.
     */
    interface Api {
        /** The site's full list of titles. */
        @GET("/movies-list")
        fun getAllMovies(@Header("Referer") referer: String = baseUrl): Observable<ResponseBody>

        /** Titles matching the keyword, as JSON: data[].d ("m" for a film), data[].s (slug), data[].t (title). */
        @GET("/ajax/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query("q") keyword: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        /** A title's page. */
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        /** A title's watching page with its episode list. */
        @GET
        fun loadEpisodes(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    /**
     * Read once when the object loads. Moving the host happens per request in BaseUrlInterceptor.
     */
    val baseUrl: String = AnimeSource.SITE_123MOVIESFREE.url

    private lateinit var api: Api

    /**
     * The getter locks on the object, so threads racing on first use build only one client and one
     * Api.
     */
    @get:Synchronized
    val instance: Api
        get() {
            if (!::api.isInitialized) {
                val client = OkHttpClient.Builder().apply {
                    // BaseUrlInterceptor is added first so the host is rewritten before Referer
                    // and Origin are filled in.
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })
                }.build()
                api = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(PlatformExecutor.create())
                    .client(client)
                    .build().create(Api::class.java)
            }
            return api
        }
}
