// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// activity_movie_by_collection.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.activity_movie_by_collection

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import xyz.gl.topflix.R

/**
 * This has no view cache, unlike the plugin.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)
