// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// fragment_collections.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.fragment_collections

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import xyz.gl.topflix.R

/**
 * This looks the view up on every read, while the plugin cached it.
 */
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val Fragment.swipeRefresh: SwipeRefreshLayout get() = view!!.findViewById(R.id.swipeRefresh)
val View.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)

val Activity.listView: RecyclerView get() = findViewById(R.id.listView)
val Fragment.listView: RecyclerView get() = view!!.findViewById(R.id.listView)
val View.listView: RecyclerView get() = findViewById(R.id.listView)
