package xyz.dalmeno.gomovies.api

import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.model.AnimeSource

/** Which loader serves each source. */
object LoaderRegistry {

    private val loaders: Map<AnimeSource, () -> Loader> = mapOf(
        AnimeSource.THEMOVIEDB to { TmdbLoader() }
    )

    fun has(source: AnimeSource) = loaders.containsKey(source)

    /** A new loader for the source; a source no loader serves is an error. */
    fun create(source: AnimeSource): Loader =
        loaders[source]?.invoke() ?: throw IllegalArgumentException("No loader for source $source")
}
