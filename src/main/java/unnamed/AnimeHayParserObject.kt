package unnamed

/** The AnimeHay page parsers of AnimeHayParser.kt, under the names the loader calls them by. */
object AnimeHayParser {
    /**
     * Thin delegates; the top-level functions do all the parsing.
     */
    fun parseAnimeDetail(html: String, anime: Anime): Anime = parseMovieDetail(html, anime)

    fun parseAnimeList(html: String): List<Anime> = parseMovieList(html)
}
