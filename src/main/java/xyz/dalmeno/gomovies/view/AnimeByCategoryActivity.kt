package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_movie_by_collection.*
import unnamed.AnimeLink
import unnamed.MovieListFragment
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.fragment.tmdb.TmdbMovieByCatFragment
import xyz.gl.topflix.R

/**
 * The titles of a category (a genre): the film database's titles of that genre. Another source's
 * category has no list the app can load, so its list stays empty.
 */
class AnimeByCategoryActivity : BaseActivity() {

    private val category by lazy {
        // The typed getParcelableExtra exists from API 33; older releases only have the untyped
        // one.
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(EXTRA_CATEGORY, AnimeLink::class.java)
        } else {
            // The !! makes a start without a category fail on first use, in onCreate.
            intent.getParcelableExtra<AnimeLink>(EXTRA_CATEGORY)
        }!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_by_collection)
        toolbar.title = category.title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // After a recreation the fragment manager restores the list itself. Replacing it again
        // would drop that restored fragment.
        if (savedInstanceState == null) {
            val fragment = if (category.animeSource == AnimeSource.THEMOVIEDB) {
                TmdbMovieByCatFragment.newInstance(category.url)
            } else {
                UnlistedCategoryFragment()
            }
            supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
        }
    }

    /** The list of a category the source gives no titles for: its empty view. */
    class UnlistedCategoryFragment : MovieListFragment() {
        /**
         * Kept on so this always-empty list shows its empty message.
         */
        override fun isEmptyViewEnabled(): Boolean = true
    }

    companion object {
        private const val EXTRA_CATEGORY = "category"

        fun start(context: Context, category: AnimeLink) {
            val intent = Intent(context, AnimeByCategoryActivity::class.java)
            // AnimeLink goes in as a Parcelable, read back under the same key in category.
            intent.putExtra(EXTRA_CATEGORY, category)
            context.startActivity(intent)
        }
    }
}
