/*
 * Supplies the favourites tab's pager with four pages. Each position maps to a list fragment and a
 * matching title string, and position 0 is given as the default tab.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.view.home.DownloadManagerFragment

/**
 * The favourites tab: the saved lists, the watchlist, the recently watched, the saved collections
 * and the downloads.
 */
class FavoritesFragment : BaseFragment() {

    override fun getDefaultTab(): Int = 0

    override fun createPagerAdapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
        // This count must match the positions handled below, 0 to 3.
        override fun getCount(): Int = 4

        // A new fragment is made on each call. Position 3, or any other unmatched position, gives
        // the downloads page.
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> WatchlistFragment()
            1 -> RecentMoviesFragment()
            2 -> CollectionFragment()
            else -> DownloadManagerFragment()
        }

        // Titles follow the same positions as getItem, so the two when blocks must change
        // together.
        override fun getPageTitle(position: Int): CharSequence = getString(
            when (position) {
                0 -> R.string.watchlist
                1 -> R.string.recent
                2 -> R.string.saved_collections
                else -> R.string.downloads
            }
        )
    }
}
