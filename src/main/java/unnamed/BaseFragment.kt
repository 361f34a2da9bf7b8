/*
 * Builds its layout in code: a scrollable tab strip above a ViewPager that fills the rest of the
 * height. The pager's pages come from the subclass's adapter, and setupWithViewPager gives each
 * page a tab and keeps the selected tab and the current page in step. getDefaultTab() is applied
 * only on a fresh start, so a recreated fragment keeps the page it had.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import xyz.gl.topflix.R

/**
 * A tabbed pager: tabs over a ViewPager whose pages come from createPagerAdapter(); the page
 * getDefaultTab() is selected when the fragment is first shown.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getDefaultTab(): Int

    abstract fun createPagerAdapter(): FragmentPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val tabs = TabLayout(context)
        // The ids let the framework save and restore each view's state, such as the pager's
        // current page.
        tabs.id = R.id.tabs
        tabs.tabMode = TabLayout.MODE_SCROLLABLE
        root.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val pager = ViewPager(context)
        pager.id = R.id.viewpager
        root.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pager.adapter = createPagerAdapter()
        tabs.setupWithViewPager(pager)
        // Null means no state was restored, so there is no earlier page to keep.
        if (savedInstanceState == null) {
            pager.currentItem = getDefaultTab()
        }
        return root
    }
}
