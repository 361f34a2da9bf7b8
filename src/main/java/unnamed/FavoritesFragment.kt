package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import xyz.gl.topflix.R

/** The favourites tab: the saved lists, the watchlist, the recently watched and the saved collections. */
class FavoritesFragment : BaseFragment() {

    override fun getDefaultTab(): Int = 0

    override fun createPagerAdapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
        override fun getCount(): Int = 3

        override fun getItem(position: Int): Fragment = when (position) {
            0 -> WatchlistFragment()
            1 -> RecentMoviesFragment()
            else -> CollectionFragment()
        }

        override fun getPageTitle(position: Int): CharSequence = getString(
            when (position) {
                0 -> R.string.watchlist
                1 -> R.string.recent
                else -> R.string.saved_collections
            }
        )
    }
}
