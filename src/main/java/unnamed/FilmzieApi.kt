package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The Filmzie site's JSON API. Its requests go where the remote config points the site. Every
 * answer keeps its content under "data".
 */
object FilmzieApi {
    /**
     * Retrofit encodes the search keyword, so it is passed as typed.
     */
    interface Api {
        /** Titles found for a keyword: data.data holds each title's id, title, released and type. */
        @GET("/api/v1/titles/search")
        fun search(@Query("query") keyword: String): ApiCall<JSONObject>

        /** A series' seasons: each with its seasonNumber and its episodes' videoId and title. */
        @GET("/api/v1/titles/{id}/seasons")
        fun seasons(@Path("id") id: String): ApiCall<JSONObject>

        /** A film's videos: each with its type (TRAILER or another) and its source's files. */
        @GET("/api/v1/titles/{id}/videos")
        fun sourcesList(@Path("id") id: String): ApiCall<JSONObject>

        /** An episode's video, with its source's files. */
        @GET("/api/v1/videos/{id}")
        fun episodeSource(@Path("id") videoId: String): ApiCall<JSONObject>

        /** An HLS playlist. */
        @GET
        fun playlist(@Url url: String): ApiCall<ResponseBody>
    }

    /**
     * Read once, when the object is first used. The client below is built with this value.
     */
    val baseUrl: String = AnimeSource.FILMZIE.url

    private var api: Api? = null

    /** Built once, on first use. */
    @Synchronized
    fun api(): Api {
        // api() is synchronized, so only one client is ever built.
        if (api == null) {
            val client = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor(baseUrl))
                .addInterceptor(RefererInterceptor(baseUrl))
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                .build()
            // The JSON converter makes the JSONObject answers. playlist stays a raw ResponseBody.
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(PlatformExecutor.create())
                .addConverterFactory(JsonConverterFactory.create())
                .client(client)
                .build()
                .create(Api::class.java)
        }
        return api!!
    }
}
