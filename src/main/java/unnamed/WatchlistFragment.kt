/*
 * Lists the favourites from AnimeDatabase through MovieListFragment. createObservable emits the
 * whole list once and then completes. onResume calls loadData, so the list is reloaded each time
 * the fragment resumes. Child views found by id are kept in a map, and onDestroyView clears that
 * map so views from the destroyed hierarchy are not handed out again.
 */
package unnamed

import android.view.View
import xyz.gl.topflix.R

class WatchlistFragment : MovieListFragment() {
    override fun createObservable(): Observable<List<Anime>> = Observable.create { emitter ->
        emitWatchlist(emitter)
    }

    private fun emitWatchlist(emitter: Emitter<List<Anime>>) {
        emitter.onNext(
            AnimeDatabase.getInstance(context!!)
                .getFavourites()
        )
        emitter.onComplete()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun getEmptyIcon(): Int {
        return R.drawable.ic_playlist_add_check_black_48dp
    }

    override fun getEmptyMessage(): String {
        return context!!.getString(R.string.no_movie_watchlist)
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        // Only views that were found are cached. A null lookup is not stored, so the next call
        // tries findViewById again.
        var view = viewCache[id]
        if (view == null) {
            val rootView = getView()
            view = if (rootView != null) {
                rootView.findViewById(id)
            } else {
                null
            }
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    var viewCache: MutableMap<Int, View> = mutableMapOf()
}
