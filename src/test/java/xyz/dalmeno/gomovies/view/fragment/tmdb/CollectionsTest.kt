/*
 * Drives the collections tab of MainActivity. The tests check its two collection rows, that each
 * row opens CollectionActivity with the right fragment and titles, and how the tab copes with a
 * failed load or a view rebuilt mid-load. A failed load is made by pointing collection_api at an
 * address where the request fails. The server's settings are then written back before the next
 * load. Results arrive later than the calls that ask for them, so every read waits through
 * waitFor, and titles are read from the adapter's submitted list rather than from drawn rows.
 */
package xyz.dalmeno.gomovies.view.fragment.tmdb

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import unnamed.Anime
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.rows
import xyz.dalmeno.gomovies.view.CollectionActivity
import xyz.dalmeno.gomovies.view.home.MainActivity
import xyz.dalmeno.gomovies.waitFor
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun anOpenGate() {
        Paper.book().destroy()
        // Opens the gate for each test by copying the server's settings into the emptied store and
        // setting checked and match_id to true.
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
    }

    @Test
    fun theCollectionsTabListsTheServicesCollectionsAndEachOpensItsTitles() {
        val tab = openTab()
        val grid = tab.requireView().findViewById<RecyclerView>(R.id.listView)
        // Waits until exactly two rows exist before reading their titles, which must come in the
        // server's order.
        waitFor("the collections") { rows(grid).size == 2 }
        assertEquals(listOf("Orbit Collection", "Weekend Picks"), rows(grid).map { it.findViewById<TextView>(R.id.title).text.toString() })

        // a film-database list (api "list") and a collection (api "collection") each list their titles
        val opened = (0..1).map { position ->
            rows(grid)[position].performClick()
            // Each click is followed at once by reading the recorded start, so the two intents are
            // taken in row order: index 0 is the collection and index 1 is the list.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(CollectionActivity::class.java.name, intent.component!!.className)
            // Building from the recorded intent runs CollectionActivity's real creation with the
            // extras the row put in.
            Robolectric.buildActivity(CollectionActivity::class.java, intent).setup().get()
        }
        assertEquals("Orbit Collection", opened[0].findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(content(opened[0]) is MovieByCollectionFragment)
        assertEquals(listOf("Orbit Nine", "Orbit Ten"), titles(content(opened[0])))
        assertEquals("Weekend Picks", opened[1].findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(content(opened[1]) is MovieByListFragment)
        assertEquals(listOf("Harbor Lights", "Quiet Valley", "Noodle Heist"), titles(content(opened[1])))
    }

    private fun openTab(): CollectionsFragment {
        // start_tab 2 opens the main screen on the collections tab. single() fails if no
        // CollectionsFragment or more than one is attached.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("start_tab", 2)).setup().get()
        return main.supportFragmentManager.fragments.filterIsInstance<CollectionsFragment>().single()
    }

    @Test
    fun aViewRebuiltWhileTheCollectionsLoadListsThemOnce() {
        // An address where the load fails, so the tab ends with no rows and a stopped spinner
        // before the rebuilds start.
        PreferenceStore.set("collection_api", "http://127.0.0.1:1")
        val tab = openTab()
        waitFor("the failed load to end") { !tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        // Restores the working address, so that every load from here on gets an answer.
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        // each new view loads the collections; the first one goes before its answer comes
        repeat(2) {
            // Detach and attach with commitNow destroy and recreate the fragment's view
            // synchronously. Done twice, the first new view's load is still pending when the
            // second view starts its own, and the final assertion catches rows listed twice.
            tab.parentFragmentManager.beginTransaction().detach(tab).commitNow()
            tab.parentFragmentManager.beginTransaction().attach(tab).commitNow()
        }
        val grid = tab.requireView().findViewById<RecyclerView>(R.id.listView)
        // The wait uses >= 2 rather than == 2 so that a duplicated listing also ends it. The 500
        // ms sleep then lets a late second answer arrive before the exact list is compared.
        waitFor("the collections") { rows(grid).size >= 2 }
        Thread.sleep(500)
        assertEquals(listOf("Orbit Collection", "Weekend Picks"), rows(grid).map { it.findViewById<TextView>(R.id.title).text.toString() })
    }

    @Test
    fun aFailedLoadStopsTheSpinnerAndAPullTriesAgain() {
        PreferenceStore.set("collection_api", "http://127.0.0.1:1")
        val tab = openTab()
        val swipe = tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        waitFor("the failed load to end") { !swipe.isRefreshing }
        // After the failed load the list holds no rows.
        assertEquals(0, rows(tab.requireView().findViewById(R.id.listView)).size)

        // the service is back: the user pulls the list down
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener was read from SwipeRefreshLayout's private mListener field, because the
        // widget has no public way to fire a refresh. Calling it reloads the tab, so two rows
        // appear and the spinner must be off again.
        waitFor("the collections") { rows(tab.requireView().findViewById(R.id.listView)).size == 2 }
        assertFalse(swipe.isRefreshing)
    }

    /**
     * The fragment CollectionActivity puts in its content container. The !! fails the test if none
     * is there.
     */
    private fun content(activity: CollectionActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.content)!!

    /**
     * Reads titles from the ListAdapter's currentList, the data submitted to it, so no layout is
     * needed. It waits until that list is non-empty and then reads it once more.
     */
    private fun titles(list: Fragment): List<String> {
        val view = list.requireView().findViewById<RecyclerView>(R.id.list)
        @Suppress("UNCHECKED_CAST")
        fun current() = (view.adapter as ListAdapter<Anime, *>).currentList.map { it.title }
        waitFor("${list.javaClass.simpleName}'s titles") { current().isNotEmpty() }
        return current()
    }

    companion object {
        /**
         * Started on first use and shared by every test of the class.
         */
        private val server by lazy { StandInServer().start() }
    }
}
