/*
 * Gives BaseFragment a two-page adapter that opens on page 0. getItem and getPageTitle both map
 * position 0 to films and any other position to series.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import xyz.gl.topflix.R

/** The rank tab: the best rated films and the best rated series. */
class RankFragment : BaseFragment() {

    /**
     * Opens on the films page.
     */
    override fun getDefaultTab(): Int = 0

    override fun createPagerAdapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
        override fun getCount(): Int = 2

        override fun getItem(position: Int): Fragment =
            if (position == 0) TopRatedMovieFragment() else TopRatedTvFragment()

        override fun getPageTitle(position: Int): CharSequence =
            getString(if (position == 0) R.string.movies else R.string.tv_shows)
    }
}
