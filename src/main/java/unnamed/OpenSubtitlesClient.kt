package unnamed

import okhttp3.logging.HttpLoggingInterceptor

object OpenSubtitlesClient {

    private var apiService: OpenSubtitlesApi? = null

    /**
     * Synchronized so that concurrent first calls build one client only.
     */
    @get:Synchronized
    val api: OpenSubtitlesApi
        get() {
            if (apiService == null) {
                // Logging stays at NONE, so the interceptor records nothing.
                val httpBuilder = OkHttpClient.Builder()
                val http = HttpLoggingInterceptor()
                http.level = HttpLoggingInterceptor.Level.NONE
                httpBuilder.addInterceptor(http)
                httpBuilder.addInterceptor(BaseUrlInterceptor("https://rest.opensubtitles.org"))

                apiService = Retrofit.Builder()
                    .baseUrl("https://rest.opensubtitles.org")
                    .addCallAdapterFactory(q82.create())
                    .addConverterFactory(un0.create())
                    .client(httpBuilder.build())
                    .build()
                    .create(OpenSubtitlesApi::class.java)
            }
            // The value can't be null here, since the branch above assigned it.
            return apiService!!
        }

    interface OpenSubtitlesApi {
        @jp0("User-Agent: YOUR_USER_AGENT")
        @rl0(
            "/search/imdbid-{imdb_id}" +
                    "/sublanguageid-{language_id}"
        )
        fun searchByImdbId(
            @nw1("imdb_id") imdbId: String,
            @nw1("language_id") languageId: String
        ): ApiCall<List<SubtitleItem>>

        @jp0("User-Agent: YOUR_USER_AGENT")
        @rl0(
            "/search/episode-{episode}/" +
                    "imdbid-{imdb_id}/" +
                    "season-{season}" +
                    "/sublanguageid-{language_id}"
        )
        fun searchByEpisode(
            @nw1("episode") episode: String,
            @nw1("imdb_id") imdbId: String,
            @nw1("season") season: String,
            @nw1("language_id") languageId: String
        ): ApiCall<List<SubtitleItem>>
    }
}
