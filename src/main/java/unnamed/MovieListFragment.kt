package unnamed

import androidx.recyclerview.widget.ListAdapter
import xyz.dalmeno.gomovies.view.BaseListMovieFragment

abstract class MovieListFragment : BaseListMovieFragment() {

    private fun emitEmptyList(it: LinkEmitter<MutableList<Anime>>) {
        it.onNext(ArrayList())
        it.onComplete()
    }

    override fun transformData(data: MutableList<Anime>): MutableList<Anime> {
        return data
    }

    override fun loadData(): Observable<MutableList<Anime>> {
        return Observable.create {
            emitEmptyList(it)
        }
    }

    override fun onDataLoaded(items: MutableList<Anime>) {}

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
