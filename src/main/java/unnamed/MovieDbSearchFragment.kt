/*
 * Gives BaseFragment a two-page pager for film-database search results. Page 0 lists films and is
 * the default tab, and page 1 lists series. Both pages are bound to AnimeSource.THEMOVIEDB.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.fragment.tmdb.TmdbMovieSearchFragment
import xyz.dalmeno.gomovies.view.fragment.tmdb.TmdbTVShowSearchFragment
import xyz.gl.topflix.R

/** The search screen's film-database page: the films and the series found for the query. */
class MovieDbSearchFragment : BaseFragment() {

    override fun getDefaultTab(): Int = 0

    /**
     * Uses childFragmentManager, so this fragment owns the pages and they are removed along with
     * it.
     */
    override fun createPagerAdapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
        override fun getCount(): Int = 2

        override fun getItem(position: Int): Fragment =
            if (position == 0) TmdbMovieSearchFragment.newInstance(AnimeSource.THEMOVIEDB)
            else TmdbTVShowSearchFragment.newInstance(AnimeSource.THEMOVIEDB)

        override fun getPageTitle(position: Int): CharSequence =
            getString(if (position == 0) R.string.movies else R.string.tv_shows)
    }
}
