/*
 * Lazily builds one Retrofit service for the OpenSubtitles REST API and hands it out through a
 * synchronized getter. The interface declares two GET searches, by IMDb id or by episode, each
 * filtered by language.
 */
package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object OpenSubtitlesClient {

    /**
     * Null until the first read of api, then reused by every later read.
     */
    private var apiService: OpenSubtitlesApi? = null

    /**
     * Synchronizing the getter stops two threads from both seeing null and each building a client.
     */
    @get:Synchronized
    val api: OpenSubtitlesApi
        get() {
            if (apiService == null) {
                val httpBuilder = OkHttpClient.Builder()
                val http = HttpLoggingInterceptor()
                // Level NONE makes the logging interceptor record nothing.
                http.level = HttpLoggingInterceptor.Level.NONE
                httpBuilder.addInterceptor(http)
                httpBuilder.addInterceptor(BaseUrlInterceptor("https://rest.opensubtitles.org"))

                // The Gson converter parses response bodies into the declared SubtitleItem lists.
                apiService = Retrofit.Builder()
                    .baseUrl("https://rest.opensubtitles.org")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpBuilder.build())
                    .build()
                    .create(OpenSubtitlesApi::class.java)
            }
            return apiService!!
        }

    interface OpenSubtitlesApi {
        @Headers("User-Agent: YOUR_USER_AGENT")
        @GET(
            "/search/imdbid-{imdb_id}" +
                    "/sublanguageid-{language_id}"
        )
        /**
         * Path values fill the URL, so imdbId "123" with languageId "ind" gives
         * /search/imdbid-123/sublanguageid-ind.
         */
        fun searchByImdbId(
            @Path("imdb_id") imdbId: String,
            @Path("language_id") languageId: String
        ): ApiCall<List<SubtitleItem>>

        @Headers("User-Agent: YOUR_USER_AGENT")
        @GET(
            "/search/episode-{episode}/" +
                    "imdbid-{imdb_id}/" +
                    "season-{season}" +
                    "/sublanguageid-{language_id}"
        )
        /**
         * Season and episode are passed as strings and placed in path order: episode, imdbid,
         * season, then language.
         */
        fun searchByEpisode(
            @Path("episode") episode: String,
            @Path("imdb_id") imdbId: String,
            @Path("season") season: String,
            @Path("language_id") languageId: String
        ): ApiCall<List<SubtitleItem>>
    }
}
