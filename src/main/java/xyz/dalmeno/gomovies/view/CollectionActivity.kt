/*
 * Shows the movies of one collection or list. start sends a MovieCollection under the key "list".
 * The activity reads it back, sets the toolbar title from its name, and fills the content
 * container with one of two fragments chosen by its api field.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import kotlinx.android.synthetic.main.activity_movie_by_collection.*
import unnamed.MovieCollection
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.view.fragment.tmdb.MovieByCollectionFragment
import xyz.dalmeno.gomovies.view.fragment.tmdb.MovieByListFragment

class CollectionActivity : BaseActivity() {

    /**
     * From API 33 the typed overload is used; older versions cast the untyped result. Either way,
     * a missing extra or one of another type throws at the force unwrap.
     */
    private val collection by lazy { if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra("list", MovieCollection::class.java)
    } else {
        intent.getParcelableExtra<Parcelable?>("list") as? MovieCollection
    }!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow(-1)
        setContentView(R.layout.activity_movie_by_collection)
        setupToolbar()
        // Only the exact value "collection" selects the collection fragment; any other api value
        // goes to the list fragment.
        val fragment = if (collection.api == "collection") {
            MovieByCollectionFragment.newInstance(collection)
        } else {
            MovieByListFragment.newInstance(collection)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
    }

    private fun setupToolbar() {
        toolbar.title = collection.name
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    companion object CollectionLauncher {
        fun start(context: Context, collection: MovieCollection) {
            val intent = Intent(context, CollectionActivity::class.java)
            // The key must match the one the collection property reads.
            intent.putExtra("list", collection)
            context.startActivity(intent)
        }
    }
}
