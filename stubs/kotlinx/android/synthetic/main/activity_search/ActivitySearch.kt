// Stands in for the view accessors the Kotlin Android Extensions plugin generated for layout
// activity_search.xml (the plugin is gone): each view by its id, typed as in the layout.
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.gl.topflix.R

/**
 * Each read calls findViewById anew, with no cache like the plugin's. It throws where the plugin
 * gives null: on a missing id, because the result is checked as non-null, or at view!! for a
 * Fragment without a view.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val View.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.inputSearch: EditText get() = findViewById(R.id.inputSearch)
val Fragment.inputSearch: EditText get() = view!!.findViewById(R.id.inputSearch)
val View.inputSearch: EditText get() = findViewById(R.id.inputSearch)

val Activity.clearSearch: Button get() = findViewById(R.id.clearSearch)
val Fragment.clearSearch: Button get() = view!!.findViewById(R.id.clearSearch)
val View.clearSearch: Button get() = findViewById(R.id.clearSearch)

val Activity.selectSourceSearch: Button get() = findViewById(R.id.selectSourceSearch)
val Fragment.selectSourceSearch: Button get() = view!!.findViewById(R.id.selectSourceSearch)
val View.selectSourceSearch: Button get() = findViewById(R.id.selectSourceSearch)

val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Fragment.tabs: TabLayout get() = view!!.findViewById(R.id.tabs)
val View.tabs: TabLayout get() = findViewById(R.id.tabs)

val Activity.viewpager: ViewPager get() = findViewById(R.id.viewpager)
val Fragment.viewpager: ViewPager get() = view!!.findViewById(R.id.viewpager)
val View.viewpager: ViewPager get() = findViewById(R.id.viewpager)

val Activity.keywordsView: RecyclerView get() = findViewById(R.id.keywordsView)
val Fragment.keywordsView: RecyclerView get() = view!!.findViewById(R.id.keywordsView)
val View.keywordsView: RecyclerView get() = findViewById(R.id.keywordsView)

val Activity.banner: BannerWrapper get() = findViewById(R.id.banner)
val Fragment.banner: BannerWrapper get() = view!!.findViewById(R.id.banner)
val View.banner: BannerWrapper get() = findViewById(R.id.banner)
