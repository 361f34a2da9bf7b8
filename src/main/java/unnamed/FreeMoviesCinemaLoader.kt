/*
 * Adapts one source to the Loader contract. Search fetches a results page and parses each movie
 * item into an Anime. Details are passed through unchanged, episodes are a single placeholder
 * built from the anime id, and no links are emitted.
 */
package unnamed

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class FreeMoviesCinemaLoader : Loader() {
    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int, imdbId: String,
    ): MutableList<Anime> {
        val results = mutableListOf<Anime>()

        try {
            val api = Freemoviescinema.Api.instance
            val response = api.search(keyword).execute().body()
            // A null body throws here. The catch below logs any exception and returns whatever
            // results were collected, so search failures do not reach the caller.
            val html = response!!.string()
            val doc = HtmlParser.parse(html)

            val items = doc.select("div.movie-item")
            for (item in items) {
                val linkElement = item.selectFirst("a").attr("href")
                // Uses the item's subtitle text as the year, shadowing the year argument.
                val year = item.selectFirst("div.subtitle").text()
                val title = item.selectFirst("div.title").text()

                // Only the link, title, year and source come from the page; the other fields are
                // left empty or true.
                val anime = Anime(
                    linkElement,
                    title,
                    "",
                    true,
                    "",
                    "",
                    year = year,
                    animeSource = source
                )
                results.add(anime)
            }
        } catch (e: Exception) {
            logException(e)
        }

        return results
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): MutableList<Episode> {
        // Créer une liste mutable contenant un seul élément
        return mutableListOf(
            Episode(anime.id, "")
        )
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: LinkEmitter<List<LinkPlay>>,
    ) {
    }

    override val source: AnimeSource
        get() = AnimeSource.FREEMOVIESCINEMA
}
