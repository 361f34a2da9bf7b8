/*
 * Maps each AnimeSource to a function that builds its Loader. Loader.createLoader always goes
 * through create. Loader.loadAll and linkSources call has first, so they skip a source that is not
 * in the map instead of letting create throw. Loader.loadAllLinks passes the title's own source
 * straight to createLoader with no has check, so an unmapped own source throws there.
 */
package xyz.dalmeno.gomovies.api

import unnamed.AfdahLoader
import unnamed.AnimeHayLoader
import unnamed.BflixLoader
import unnamed.CinebLoader
import unnamed.CmoviesLoader
import unnamed.FilmzieLoader
import unnamed.FlixtorLoader
import unnamed.FmoviesLoader
import unnamed.FreeMoviesCinemaLoader
import unnamed.IdlixLoader
import unnamed.LookMovieLoader
import unnamed.LosMoviesLoader
import unnamed.MovieStarsLoader
import unnamed.MoviesJoyLoader
import unnamed.OldMoviesLoader
import unnamed.PutlockerLoader
import unnamed.PutlockersSource
import unnamed.Series9Loader
import unnamed.Soap2DayLoader
import unnamed.SolarmovieLoader
import unnamed.TwoEmbedLoader
import unnamed.UniquestreamLoader
import unnamed.XcineLoader
import unnamed.YesMoviesLoader
import xyz.dalmeno.gomovies.api.site_123movies.Site_123moviesLoader
import xyz.dalmeno.gomovies.api.site_123moviesfree.Movies123freeLoader
import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.model.AnimeSource

/** Which loader serves each source. */
object LoaderRegistry {

    /**
     * The values are factories, not instances: each create call builds a fresh loader, so two
     * callers never share a loader object through this map. If a source appeared twice in mapOf,
     * only its last entry would count.
     */
    private val loaders: Map<AnimeSource, () -> Loader> = mapOf(
        AnimeSource.THEMOVIEDB to { TmdbLoader() },
        AnimeSource.AFDAH to { AfdahLoader() },
        AnimeSource.ANIMEHAY to { AnimeHayLoader() },
        AnimeSource.BFLIX to { BflixLoader() },
        AnimeSource.CINEB to { CinebLoader() },
        AnimeSource.CMOVIES to { CmoviesLoader() },
        AnimeSource.FILMZIE to { FilmzieLoader() },
        AnimeSource.FLIXTOR to { FlixtorLoader() },
        AnimeSource.FMOVIES to { FmoviesLoader() },
        AnimeSource.FREEMOVIESCINEMA to { FreeMoviesCinemaLoader() },
        AnimeSource.IDLIX to { IdlixLoader() },
        AnimeSource.LOOKMOVIE to { LookMovieLoader() },
        AnimeSource.LOSMOVIES to { LosMoviesLoader() },
        AnimeSource.MOVIESTARS to { MovieStarsLoader() },
        AnimeSource.MOVIESJOY to { MoviesJoyLoader() },
        AnimeSource.OLDMOVIES to { OldMoviesLoader() },
        AnimeSource.PUTLOCKER to { PutlockerLoader() },
        AnimeSource.PUTLOCKERS to { PutlockersSource() },
        AnimeSource.SERIES9 to { Series9Loader() },
        AnimeSource.SOAP2DAY to { Soap2DayLoader() },
        AnimeSource.SOLARMOVIE to { SolarmovieLoader() },
        AnimeSource.S_2EMBED to { TwoEmbedLoader() },
        AnimeSource.UNIQUESTREAM to { UniquestreamLoader() },
        AnimeSource.XCINE to { XcineLoader() },
        AnimeSource.YESMOVIES to { YesMoviesLoader() },
        AnimeSource.SITE_123MOVIES to { Site_123moviesLoader() },
        AnimeSource.SITE_123MOVIESFREE to { Movies123freeLoader() }
    )

    /**
     * This is true only for the sources listed in the map above. Callers use it to avoid the
     * IllegalArgumentException that create throws for any other source.
     */
    fun has(source: AnimeSource) = loaders.containsKey(source)

    /** A new loader for the source; a source no loader serves is an error. */
    fun create(source: AnimeSource): Loader =
        loaders[source]?.invoke() ?: throw IllegalArgumentException("No loader for source $source")
}
