package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * The film database's API (version 3), at the base URL of [AnimeSource.THEMOVIEDB], which the
 * remote config may override. Every call takes the API key and most the language.
 */
interface TmdbApi {

    /** Films and series whose title matches [query]. */
    @GET("3/search/multi")
    fun search(
        @Query("api_key") apiKey: String, @Query("language") language: String,
        @Query("query") query: String, @Query("page") page: Int
    ): ApiCall<JSONObject>

    /**
     * Paths here have no leading slash, so they resolve under the base URL's path; a leading slash
     * would drop that path.
     */
    @GET("3/search/movie")
    fun searchMovies(
        @Query("api_key") apiKey: String, @Query("language") language: String,
        @Query("query") query: String, @Query("page") page: Int
    ): ApiCall<JSONObject>

    @GET("3/search/tv")
    fun searchTvShows(
        @Query("api_key") apiKey: String, @Query("language") language: String,
        @Query("query") query: String, @Query("page") page: Int
    ): ApiCall<JSONObject>

    /** A film's or series' details; [type] is "movie" or "tv". */
    @GET("3/{type}/{id}")
    fun getDetails(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String
    ): ApiCall<JSONObject>

    /**
     * The path is fixed to tv, so id must be a series' id.
     */
    @GET("3/tv/{id}/external_ids")
    fun getExternalIds(@Path("id") id: String, @Query("api_key") apiKey: String): ApiCall<JSONObject>

    /** The cast of a film or series; [type] is "movie" or "tv". */
    @GET("3/{type}/{id}/credits")
    fun getCredits(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String
    ): ApiCall<JSONObject>

    /**
     * Film genres only; the path is fixed to movie.
     */
    @GET("3/genre/movie/list")
    fun getGenres(@Query("api_key") apiKey: String, @Query("language") language: String): ApiCall<JSONObject>

    @GET("3/{type}/{id}/recommendations")
    fun getRecommendations(
        @Path("type") type: String, @Path("id") id: String, @Query("api_key") apiKey: String,
        @Query("language") language: String, @Query("page") page: Int
    ): ApiCall<JSONObject>

    @GET("3/{type}/{id}/videos")
    fun getVideos(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String
    ): ApiCall<JSONObject>

    /** A page of the popular films or series; [type] is "movie" or "tv". */
    @GET("3/{type}/popular")
    fun fetch(
        @Path("type") type: String, @Query("api_key") apiKey: String,
        @Query("language") language: String, @Query("page") page: Int
    ): Observable<JSONObject>

    /**
     * Films only; genreId goes into with_genres as given.
     */
    @GET("3/discover/movie")
    fun discoverMoviesByGenre(
        @Query("with_genres") genreId: String, @Query("api_key") apiKey: String,
        @Query("language") language: String, @Query("page") page: Int
    ): Observable<JSONObject>

    @GET("3/list/{id}")
    fun getListMovies(
        @Path("id") id: String, @Query("api_key") apiKey: String, @Query("language") language: String
    ): Observable<JSONObject>

    @GET("3/collection/{id}")
    fun getCollectionMovies(
        @Path("id") id: String, @Query("api_key") apiKey: String, @Query("language") language: String
    ): Observable<JSONObject>

    /** A page of the titles most watched now; [type] is "all", "movie" or "tv", [window] "day" or "week". */
    @GET("3/trending/{type}/{window}")
    fun getTrending(
        @Path("type") type: String, @Path("window") window: String, @Query("api_key") apiKey: String,
        @Query("language") language: String, @Query("page") page: Int
    ): Observable<JSONObject>

    /** A page of the best rated films or series; [type] is "movie" or "tv". */
    @GET("3/{type}/top_rated")
    fun getTopRated(
        @Path("type") type: String, @Query("api_key") apiKey: String,
        @Query("language") language: String, @Query("page") page: Int
    ): Observable<JSONObject>

    @GET("3/person/{id}")
    fun getPerson(
        @Path("id") id: String, @Query("api_key") apiKey: String, @Query("language") language: String
    ): Observable<JSONObject>

    @GET("3/person/{id}/movie_credits")
    fun getPersonMovieCredits(
        @Path("id") id: String, @Query("api_key") apiKey: String, @Query("language") language: String
    ): Observable<JSONObject>

    /** A page of another site that the film database's links lead to. */
    @GET
    fun fetchPage(@Url url: String, @Header("Referer") referer: String): ApiCall<ResponseBody>

    /**
     * create is synchronized, so concurrent callers share one cached pair and at most one client
     * is built per change of base URL.
     */
    object Factory {
        // Holds the base URL together with the client built for it, so a change of configured URL
        // is noticed.
        private var client: Pair<String, TmdbApi>? = null

        /** The client for the base URL configured now. */
        @Synchronized
        fun create(): TmdbApi {
            // Trims every trailing slash and adds one, as Retrofit requires of a base URL; e.g.
            // "…/api//" and "…/api" both become "…/api/".
            val baseUrl = AnimeSource.THEMOVIEDB.url.trimEnd('/') + "/"
            // The cached client is reused only while the configured URL is unchanged; otherwise a
            // new client replaces it.
            client?.let { if (it.first == baseUrl) return it.second }
            return build(baseUrl).also { client = baseUrl to it }
        }

        // The RxJava 2 adapter is what lets the Observable methods work; without it Retrofit
        // rejects them when they are called. Logging sits at Level.NONE, so it records nothing.
        private fun build(baseUrl: String): TmdbApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(JsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                    .build()
            )
            .build()
            .create(TmdbApi::class.java)
    }

    /**
     * Another route to the same client, built or reused through Factory.
     */
    object Service {
        fun getInstance() = instance()
    }

    /**
     * Each call checks the configured URL; a caller that keeps the returned client misses a later
     * change of it.
     */
    companion object {
        fun instance(): TmdbApi = Factory.create()
    }
}

/** The film database's client, under the names the loader calls it by. */
object TmdbClient {
    /**
     * Both names return the same client as TmdbApi.instance().
     */
    fun get(): TmdbApi = TmdbApi.instance()

    fun getInstance(): TmdbApi = get()
}
