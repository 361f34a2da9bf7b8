package unnamed

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource

/**
 * This source has no implemented operations; each call below throws.
 */
class MoviesJoyLoader : Loader() {
    override fun getAnimeSource() = AnimeSource.MOVIESJOY

    override fun loadDetail(anime: Anime): Anime {
        TODO("Not yet implemented")
    }

    override fun searchAnime(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        TODO("Not yet implemented")
    }

    override fun loadEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        TODO("Not yet implemented")
    }
}
