/*
 * Holds one lazily built Retrofit service for the LOOKMOVIE source, rooted at the URL from
 * AnimeSource. The first getApi call builds an OkHttp client and then creates the Api proxy, and
 * later calls return that same proxy. The client carries a base-URL interceptor with generated
 * default headers, a referer interceptor and a logging interceptor. instance, getService and
 * getBaseUrl, together with the extension functions at the end, give the loader other names for
 * the same object, service and calls. Each Api method returns an ApiCall of a raw ResponseBody,
 * with Referer and Origin defaulting to the base URL.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

import xyz.dalmeno.gomovies.model.AnimeSource

object LookMovieApi {

    val baseUrl = AnimeSource.LOOKMOVIE.url

    /**
     * Computed once, when the object is initialised, before any client is built.
     */
    private val defaultHeaders: String = HeaderGenerator.generate(false)

    private lateinit var api: Api

    /**
     * Both the check and the assignment happen under the object's lock, so concurrent first calls
     * build only one client and one service.
     */
    @Synchronized
    public fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttp = OkHttpClient.Builder().apply {
                this.addInterceptor(
                    BaseUrlInterceptor(
                        baseUrl,
                        defaultHeaders
                    )
                )
                this.addInterceptor(
                    RefererInterceptor(baseUrl)
                )
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // The interceptor is installed but logs nothing until this level is raised.
                    this.setLevel(HttpLoggingInterceptor.Level.NONE)
                }
                // OkHttp runs application interceptors in the order they are added, so the
                // base-URL interceptor sees each request first and logging sees it last.
                this.addInterceptor(loggingInterceptor)
            }.build()
            api = Retrofit.Builder().apply {
                this.baseUrl(baseUrl)
                this.addCallAdapterFactory(PlatformExecutor.create())
                this.addConverterFactory(ConverterFactories.create())
                this.client(okHttp)
            }.build().create(Api::class.java)
        }

        return api
    }

    /** The client under the names the LOOKMOVIE loader calls it by. */
    val instance: LookMovieApi get() = this

    fun getService(): Api = getApi()

    /**
     * The baseUrl property already gives the JVM a getBaseUrl getter, so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("baseUrlOf")
    fun getBaseUrl(): String = baseUrl

    interface Api {
        /**
         * type fills the path segment and keyword goes in the q parameter, so search("x", "y")
         * requests /api/v1/x/do-search/?q=y.
         */
        @GET("/api/v1/{type}/do-search/")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(
            @Path("type") type: String,
            @Query("q") keyword: String,
            @Header("Referer") referer: String = "$baseUrl/"
        ): ApiCall<ResponseBody>

        @GET
        fun tokenShow(
            @Url url: String,
            @Header("Referer") referer: String = "$baseUrl/",
            @Header("Origin") origin: String = baseUrl
        ): ApiCall<ResponseBody>

        @GET
        fun tokenMovie(
            @Url url: String,
            @Header("Referer") referer: String = "$baseUrl/",
            @Header("Origin") origin: String = baseUrl
        ): ApiCall<ResponseBody>

        /**
         * The default Referer here is the base URL without the trailing slash that the other calls
         * add.
         */
        @GET
        fun pageSync(
            @Url url: String,
            @Header("Referer") referer: String = baseUrl
        ): ApiCall<ResponseBody>

    }

}

/** Its calls, under the names the LOOKMOVIE loader uses. */
fun LookMovieApi.Api.getPage(url: String, referer: String = LookMovieApi.baseUrl) = pageSync(url, referer)

/**
 * Passes only type and keyword, so search sends its default Referer.
 */
fun LookMovieApi.Api.getSearchResult(type: String, keyword: String) = search(type, keyword)

fun LookMovieApi.Api.getMovieAccess(url: String) = tokenMovie(url)

fun LookMovieApi.Api.getShowAccess(url: String) = tokenShow(url)

/** Its responses are plain bodies, which the JSON factory hands on to Retrofit's own. */
typealias ConverterFactories = JsonConverterFactory
