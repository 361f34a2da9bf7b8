package unnamed

import xyz.dalmeno.gomovies.api.LoaderRegistry
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

/** The sources the search screen can search: those the remote config offers that have a loader. */
object AnimeSourceProvider {
    /**
     * distinct keeps first-seen order, so search sources come before init-only ones.
     */
    fun getSources(): List<AnimeSource> =
        (AppConfig.searchSources + AppConfig.initSources).distinct().filter { LoaderRegistry.has(it) }
}
