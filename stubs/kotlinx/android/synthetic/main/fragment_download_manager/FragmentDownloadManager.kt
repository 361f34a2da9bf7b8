// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// fragment_download_manager.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.fragment_download_manager

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import xyz.gl.topflix.R

/**
 * This looks the view up on every read, while the plugin cached it.
 */
val Activity.list: RecyclerView get() = findViewById(R.id.list)
val Fragment.list: RecyclerView get() = view!!.findViewById(R.id.list)
val View.list: RecyclerView get() = findViewById(R.id.list)

val Activity.noFile: TextView get() = findViewById(R.id.noFile)
val Fragment.noFile: TextView get() = view!!.findViewById(R.id.noFile)
val View.noFile: TextView get() = findViewById(R.id.noFile)
