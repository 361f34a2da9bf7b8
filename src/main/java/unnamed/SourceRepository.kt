package unnamed

import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

/**
 * Reads AppConfig on every call, so it reflects the current remote config.
 */
object SourceRepository {
    /** The sources the remote config turns on ("sources_init"). */
    fun getAll(): List<AnimeSource> = AppConfig.initSources
}
