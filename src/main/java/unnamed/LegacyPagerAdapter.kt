package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.fragment.FilterListFragment
import xyz.gl.topflix.R

/**
 * The home pages that do not come from the remote config: the film database's categories,
 * trending titles, popular films and popular series.
 */
class LegacyPagerAdapter(val fragment: Fragment, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Keep this in step with the branches of getItem and getPageTitle.
     */
    override fun getCount(): Int = 4

    /**
     * Positions must match getPageTitle. Anything past 2 is the series page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> FilterListFragment.newInstance(AnimeSource.THEMOVIEDB)
        1 -> TmdbTrendingFragment()
        2 -> MovieFragment()
        else -> TmdbListFragment()
    }

    override fun getPageTitle(position: Int): CharSequence = fragment.getString(
        when (position) {
            0 -> R.string.categories
            1 -> R.string.trending
            2 -> R.string.movies
            else -> R.string.tv_shows
        }
    )
}
