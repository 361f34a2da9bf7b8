/*
 * Lists recently played titles from the local database and reloads them on every resume.
 */
package unnamed

import xyz.gl.topflix.R

class RecentMoviesFragment : MovieListFragment() {
  override fun getEmptyMessage(): String
    = context!!.getString(R.string.no_movie_recent)

  override fun getEmptyIcon(): Int
    = R.drawable.ic_playlist_play_black_48dp

  override fun createObservable(): Observable<List<Anime>> {
    // The observable emits the stored list once, then completes.
    return Observable.create<List<Anime>> { xr -> fetchRecent(xr) }
  }

  private fun fetchRecent(xr: LinkEmitter<List<Anime>>) {
    // context!! throws if the fragment is detached when the observable is subscribed.
    context!!.let(AnimeDatabase::getInstance)
        .recentPlays
        .let(xr::onNext)

    xr.onComplete()
  }

  override fun onResume() {
    super.onResume()
    loadData()
  }
}
