package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/** The YESMOVIES site's client. */
object ApiConfig {
    interface Api {
        /** Titles matching the keyword, as JSON: data[].s (slug), data[].t (title). */
        @GET("/ajax/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query("q") keyword: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** A page or playlist. */
        @GET
        fun playlist(@Url url: String, @Header("Referer") referer: String = baseUrl()): ApiCall<ResponseBody>

        /** The video id of an episode, as JSON {"url": ..}, for the JSON body {"m", "e", "s"}. */
        @POST("/ajax/movie/links")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun links(@Body body: RequestBody, @Header("Referer") referer: String): ApiCall<ResponseBody>

        /** The player's data for a video, as JSON {"type", "url"}. */
        @POST
        @Headers("X-Requested-With: XMLHttpRequest")
        fun postData(
            @Url url: String,
            @Body body: RequestBody,
            @Query("token") token: String,
            @Header("Referer") referer: String,
            @Header("Origin") origin: String
        ): ApiCall<ResponseBody>
    }

    private lateinit var service: Api

    /**
     * Read again on every call, so the playlist Referer default follows the current value, while
     * the built client keeps the one it started with.
     */
    fun baseUrl(): String = AnimeSource.YESMOVIES.url

    @Synchronized
    fun api(): Api {
        // Checked under the method's lock, so concurrent first calls build a single service.
        if (!::service.isInitialized) {
            val baseUrl = baseUrl()
            val client = OkHttpClient.Builder().apply {
                addInterceptor(BaseUrlInterceptor(baseUrl))
                addInterceptor(RefererInterceptor(baseUrl))
                addInterceptor(HttpLoggingInterceptor().apply {
                    // NONE keeps the interceptor in the chain but logs nothing.
                    level = HttpLoggingInterceptor.Level.NONE
                })
            }.build()
            service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .client(client)
                .build().create(Api::class.java)
        }
        return service
    }
}

/** Group [group] of the first match of [regex] in the text, or "" when there is none. */
fun String.findFirstMatchGroup(regex: String, group: Int) = findGroup(regex, group)
