package unnamed

import xyz.dalmeno.gomovies.api.Loader

/**
 * A home tab of a source other than the film database: the titles the app's source
 * ([getAnimeSource]) gives as its newest.
 */
open class AnimeListFragment : MovieListFragment() {

    /**
     * Wraps the single loaded title in a list; a null result gives an empty list.
     */
    override fun createObservable(): Observable<MutableList<Anime>> =
        Loader.createLoader(requireContext().applicationContext, getAnimeSource())
            .getAnimeInfo()
            .map { anime -> listOfNotNull(anime).toMutableList() }
}
