/*
 * Hosts the recently watched list as a child fragment inside a FrameLayout built in code with the
 * id R.id.content.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import xyz.gl.topflix.R

/** The page of [RecentPagerAdapter]: the recently watched titles ([RecentMoviesFragment]). */
class RecentTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.content }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the restored child already sits in the container, so adding only when
        // none is found keeps a single copy.
        if (childFragmentManager.findFragmentById(R.id.content) == null) {
            childFragmentManager.beginTransaction().replace(R.id.content, RecentMoviesFragment()).commit()
        }
    }
}
