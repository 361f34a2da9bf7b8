/*
 * Base for movie list screens with load-more, refresh and the empty view turned off. By default it
 * emits one empty list and completes, and data passes unchanged into an AnimeAdapter, so
 * subclasses supply items by overriding createObservable.
 */
package unnamed

import androidx.recyclerview.widget.ListAdapter
import xyz.dalmeno.gomovies.view.BaseListMovieFragment

abstract class MovieListFragment : BaseListMovieFragment<Anime>() {

    private fun emitEmptyList(it: LinkEmitter<MutableList<Anime>>) {
        it.onNext(ArrayList())
        it.onComplete()
    }

    override fun transformData(data: MutableList<Anime>): MutableList<Anime> {
        return data
    }

    override fun createObservable(): Observable<out List<Anime>> {
        return Observable.create<MutableList<Anime>> {
            emitEmptyList(it)
        }
    }

    override fun onItemsLoaded(items: List<Anime>) {}

    override fun isLoadMoreEnabled(): Boolean {
        return false
    }

    override fun isRefreshEnabled(): Boolean {
        return false
    }

    override fun isEmptyViewEnabled(): Boolean {
        return false
    }

    override fun createAdapter(): ListAdapter<Anime, *> {
        return AnimeAdapter()
    }
}
