/*
 * Base fragment that inflates the layout given by the subclass's getLayoutId as its view, without
 * attaching it to the container.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class LayoutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(getLayoutId(), container, false)

    abstract fun getLayoutId(): Int

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
