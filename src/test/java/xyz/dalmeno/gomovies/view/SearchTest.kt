/*
 * Drives SearchActivity: text typed into the search box shows result pages for films and series.
 * The search action stores the keyword in the database's history, and the history list shows while
 * the box holds too few letters. results() finds a result page by type among the child fragments
 * of the activity's fragments, and titles() reads that page's ListAdapter of Anime. Each test
 * wipes the Paper store, rewrites the server settings and deletes the keywords table, so the
 * history starts empty.
 */
package xyz.dalmeno.gomovies.view

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.idle
import xyz.dalmeno.gomovies.rows
import xyz.dalmeno.gomovies.view.fragment.tmdb.TmdbMovieSearchFragment
import xyz.dalmeno.gomovies.view.fragment.tmdb.TmdbTVShowSearchFragment
import xyz.dalmeno.gomovies.waitFor
import xyz.dalmeno.gomovies.words
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = AnimeDatabase.getInstance(app)

    @Before
    fun noHistory() {
        Paper.book().destroy()
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        // the search history is a table of the app's database, which the process keeps open
        db.writableDatabase.delete("keywords", null, null)
    }

    @Test
    fun aTypedKeywordShowsResultsEntersTheHistoryAndADeletedRowLeavesIt() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = search.findViewById<EditText>(R.id.inputSearch)
        // Setting the text alone starts the search, with no action key, once it reaches three
        // letters.
        input.setText("orbit")
        assertEquals(listOf("Orbit Nine", "Orbit Ten"), titles(results<TmdbMovieSearchFragment>(search)))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.viewpager).visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.keywordsView).visibility)

        // Only the search action saves "orbit" into the history. Typing alone does not save it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("orbit"), db.keywords)
        // clearing the box shows the history again, with the new keyword
        search.findViewById<View>(R.id.clearSearch).performClick()
        val history = search.findViewById<RecyclerView>(R.id.keywordsView)
        assertEquals(View.VISIBLE, history.visibility)
        assertEquals(listOf("orbit"), rows(history).map { it.findViewById<TextView>(R.id.keyword).text.toString() })
        // the back and remove buttons, whose art is a placeholder, show their words
        assertTrue(words(search.window.decorView).containsAll(listOf(R.string.label_back, R.string.remove).map { app.getString(it) }))

        // Removing the only row must empty both the list and the table.
        rows(history).single().findViewById<View>(R.id.removeKeyword).performClick()
        assertEquals(emptyList<View>(), rows(history))
        assertEquals(emptyList<String>(), db.keywords)
    }

    @Test
    fun theHistoryIsNewestFirstWithoutRepeatsAndARowSearchesAgain() {
        db.saveKeyword("harbor")
        // The sleep separates the two saves, so that "valley" is unambiguously the newer one.
        Thread.sleep(5)
        db.saveKeyword("valley")
        var controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        var search = controller.get()
        val history = search.findViewById<RecyclerView>(R.id.keywordsView)
        assertEquals(listOf("valley", "harbor"), rows(history).map { it.findViewById<TextView>(R.id.keyword).text.toString() })

        // fewer than three letters do not search
        search.findViewById<EditText>(R.id.inputSearch).setText("va")
        // Lets any pending work run before checking that the results pager stayed hidden.
        idle()
        assertNotEquals(View.VISIBLE, search.findViewById<View>(R.id.viewpager).visibility)
        assertEquals(View.VISIBLE, history.visibility)

        // a history row searches its keyword: the series page finds the series
        rows(history)[0].performClick()
        assertEquals("valley", search.findViewById<EditText>(R.id.inputSearch).text.toString())
        assertEquals(listOf("Quiet Valley"), titles(results<TmdbTVShowSearchFragment>(search)))

        // leaving the screen with a typed keyword keeps it; a keyword searched again moves to the top once
        Thread.sleep(5)
        search.findViewById<EditText>(R.id.inputSearch).setText("harbor")
        // Destroying the activity with "harbor" in the box saves it. The table still holds two
        // entries, with "harbor" moved to the front and not repeated.
        controller.pause().stop().destroy()
        assertEquals(listOf("harbor", "valley"), db.keywords)
        controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        search = controller.get()
        assertEquals(listOf("harbor", "valley"),
            rows(search.findViewById(R.id.keywordsView)).map { it.findViewById<TextView>(R.id.keyword).text.toString() })
    }

    /** The result page of type [T] (films or series of the film database). */
    private inline fun <reified T : Fragment> results(search: SearchActivity): T {
        // waitFor runs the lambda until it returns true, so found holds the last match. The first
        // argument is the fragment class's simple name.
        var found: T? = null
        waitFor(T::class.java.simpleName) {
            // Result pages sit in child fragment managers, so the search looks one level down.
            // Only a fragment whose view exists counts.
            found = search.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<T>().firstOrNull { it.view != null }
            found != null
        }
        return found!!
    }

    private fun titles(list: Fragment): List<String> {
        val view = list.requireView().findViewById<RecyclerView>(R.id.list)
        // The adapter's element type is unknown at compile time, hence the unchecked cast.
        // currentList is the list the ListAdapter last committed.
        @Suppress("UNCHECKED_CAST")
        fun current() = (view.adapter as ListAdapter<Anime, *>).currentList.map { it.title }
        // Waits until the page has at least one title, then reads the list again for the return
        // value.
        waitFor("${list.javaClass.simpleName}'s titles") { current().isNotEmpty() }
        return current()
    }

    companion object {
        /**
         * Started once on first use and shared by every test in the class.
         */
        private val server by lazy { StandInServer().start() }
    }
}
