/*
 * Builds a Retrofit client for the address in AnimeSource.SOAP2DAY.url and exposes its four calls,
 * plus short aliases for them. getApi creates the client once, under a lock, with interceptors for
 * the base URL, the Referer and logging, and then returns that same client; instance delegates to
 * getApi. Every call returns an ApiCall of a raw ResponseBody, so callers parse the text
 * themselves.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

object Soap2Day {
    interface Api {
        /**
         * Both POST calls send the form fields pass, param and e2, and each caller supplies the
         * Referer.
         */
        @FormUrlEncoded
        @POST("/home/index/GetMInfoAjax")
        fun getMovieInfo(@Field("pass") entityName: String, @Field("param") param: String, @Field("e2") e2: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /**
         * Referer defaults to baseUrl when the caller leaves it out.
         */
        @GET("/search/keyword/{keyword}")
        fun search(@Path("keyword") keyword: String, @Header("Referer") referer: String = baseUrl): ApiCall<ResponseBody>

        @GET
        fun fetchUrl(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        @FormUrlEncoded
        @POST("/home/index/GetEInfoAjax")
        fun getEpisodeInfo(@Field("pass") entityName: String, @Field("param") param: String, @Field("e2") e2: String, @Header("Referer") referer: String): ApiCall<ResponseBody>
    }

    val baseUrl: String = AnimeSource.SOAP2DAY.url
    val urlKey = UrlHelper.encode(baseUrl)
    private lateinit var api: Api

    /**
     * Locked on the object, so two threads cannot both build the client.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl, urlKey))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    // NONE makes this interceptor record nothing.
                    level = HttpLoggingInterceptor.Level.NONE
                }
                addInterceptor(loggingInterceptor)
            }
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.callAdapterFactory())
                .addConverterFactory(JsonConverterFactory.create())
                .client(clientBuilder.build())
                .build().create(Api::class.java)
        }
        return api
    }

    /** The site's client, under the name the loader calls it by. */
    val instance: Api
        get() = getApi()

    /** The site's address, which its links and pages are joined to. */
    fun domain(): String = baseUrl.extractBaseUrl()
}

/** The site's calls under the names the loader gives them. */
fun Soap2Day.Api.get(url: String, referer: String) = fetchUrl(url, referer)

/**
 * Same call as getMovieInfo, with the arguments passed through unchanged.
 */
fun Soap2Day.Api.movie(pass: String, param: String, e2: String, referer: String) = getMovieInfo(pass, param, e2, referer)

/**
 * Same call as getEpisodeInfo, with the arguments passed through unchanged.
 */
fun Soap2Day.Api.series(pass: String, param: String, e2: String, referer: String) = getEpisodeInfo(pass, param, e2, referer)

/** The first match of [regex] in the text, or "" when there is none. */
fun String.findFirst(regex: String) = findFirstMatch(regex)
