/*
 * A pager adapter with a single untitled page that holds a new recent-items tab fragment.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class RecentPagerAdapter(val fragment: Fragment, fm: FragmentManager) : FragmentPagerAdapter(fm) {

  override fun getCount(): Int {
    return 1
  }

  override fun getItem(position: Int): Fragment {
    // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
    return RecentTabFragment()
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return ""
  }
}
