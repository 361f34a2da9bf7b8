/*
 * Drives MainActivity's home tab, rank tab and the parts that depend on the gate. Before each test
 * the gate is opened with checked and match_id, and source_anime_2 is set from the bundled config
 * asset. One test replaces that setting with its own Base64 JSON config to check how tabs map to
 * page fragments. Helpers start the main screen, find the one visible top-level fragment, and wait
 * for a pager page of a given type. Titles are read either from a ListAdapter's current list or
 * from laid-out rows. The gate test sets three flag combinations, each on a newly built main
 * screen.
 */
package xyz.dalmeno.gomovies.view.home

import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.roughike.bottombar.BottomBar
import io.paperdb.Paper
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import unnamed.AnimeListFragment
import unnamed.AnimeMovieFragment
import unnamed.MovieInfoFragment
import unnamed.PreferenceStore
import unnamed.RankFragment
import unnamed.TmdbListFragment
import unnamed.TmdbTrendingFragment
import unnamed.TopRatedMovieFragment
import unnamed.TopRatedTvFragment
import xyz.dalmeno.gomovies.idle
import xyz.dalmeno.gomovies.view.AnimeByCategoryActivity
import xyz.dalmeno.gomovies.view.SearchActivity
import xyz.dalmeno.gomovies.view.fragment.FilterListFragment
import xyz.dalmeno.gomovies.waitFor
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun anOpenGateAndTheShippedHomeConfig() {
        Paper.book().destroy()
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
        // the home tabs the app ships in its bundled config (imported at the first start)
        val asset = app.assets.open("config").bufferedReader().use { it.readText() }
        PreferenceStore.set("source_anime_2", JSONObject(asset).getString("source_anime_2"))
    }

    @Test
    fun theHomeTabListsTitlesAndACategoryOpensItsTitles() {
        val main = startMain()
        val home = shown<HomeFragment>(main)
        // the shipped config opens on its first list page, the trending titles
        assertEquals(listOf("Categories", "Trending", "Movies", "TV Shows"), tabTitles(home))
        assertEquals(1, home.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        // ViewPager creates the pages next to the current one, so with item 1 current both the
        // trending page and the movie page at index 2 exist.
        assertEquals(listOf("Orbit Nine", "Quiet Valley", "Orbit Ten", "Harbor Lights", "Circuit Kids", "Noodle Heist"),
            titles(page<TmdbTrendingFragment>(home)))
        assertEquals(listOf("Orbit Nine", "Orbit Ten", "Harbor Lights", "Noodle Heist"), titles(page<MovieInfoFragment>(home)))

        // Page 0 is the categories page. Its rows are compared through rowTexts, the titles of
        // laid-out rows.
        home.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 0
        val categories = page<FilterListFragment>(home).requireView().findViewById<RecyclerView>(R.id.list)
        waitFor("the categories") { rowTexts(categories) == listOf("Action", "Drama", "Comedy", "Science Fiction") }
        // Row 3 is Science Fiction, the fourth category, and its screen must list Orbit Nine and
        // Orbit Ten.
        row(categories, 3).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AnimeByCategoryActivity::class.java.name, started.component!!.className)

        val category = Robolectric.buildActivity(AnimeByCategoryActivity::class.java, started).setup().get()
        assertEquals("Science Fiction", category.findViewById<Toolbar>(R.id.toolbar).title)
        val list = category.supportFragmentManager.findFragmentById(R.id.content)!!
        assertEquals(listOf("Orbit Nine", "Orbit Ten"), titles(list))
    }

    @Test
    fun theRankTabListsTheBestRatedAndBackGoesHomeThenLeaves() {
        val main = startMain()
        val bottomBar = main.findViewById<BottomBar>(R.id.bottomBar)
        // The rank tab is clicked through BottomBar's own tab view, which makes RankFragment the
        // visible fragment.
        bottomBar.getTabWithId(R.id.tab_rank).performClick()
        val rank = shown<RankFragment>(main)
        assertEquals("Top rated", main.findViewById<TextView>(R.id.titleTab).text.toString())
        assertEquals(listOf("Harbor Lights", "Noodle Heist", "Orbit Nine", "Orbit Ten"), titles(page<TopRatedMovieFragment>(rank)))
        assertEquals(listOf("Quiet Valley", "Circuit Kids"), titles(page<TopRatedTvFragment>(rank)))

        // Back from another tab returns to the movie tab instead of leaving. Only a second back,
        // on home, finishes the activity.
        main.onBackPressed()
        assertEquals(R.id.tab_movie, bottomBar.getCurrentTabId())
        shown<HomeFragment>(main)
        assertEquals("Home", main.findViewById<TextView>(R.id.titleTab).text.toString())
        assertTrue(!main.isFinishing)
        // back on the home tab leaves the app
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rankCollectionsAndSearchShowOnlyWhileTheGateIsOpen() {
        // Three of the four flag combinations are covered. Only true/true opens the gate, so rank,
        // collections and search are visible only in the first pass.
        for ((checked, match) in listOf(true to true, true to false, false to true)) {
            PreferenceStore.set("checked", checked)
            PreferenceStore.set("match_id", match)
            // Each pass builds a new main screen after writing the flags, so the visibilities
            // reflect the flags at creation.
            val main = startMain()
            val open = checked && match
            val expected = if (open) View.VISIBLE else View.GONE
            val bottomBar = main.findViewById<BottomBar>(R.id.bottomBar)
            // The message names the pass, for example "rank, gate true/false", so a failure shows
            // which combination broke.
            assertEquals("rank, gate $checked/$match", expected, bottomBar.getTabWithId(R.id.tab_rank).visibility)
            assertEquals("collections, gate $checked/$match", expected, bottomBar.getTabWithId(R.id.tab_collection).visibility)
            assertEquals("search, gate $checked/$match", expected, main.findViewById<ImageButton>(R.id.search).visibility)
            // favourites and settings are always there
            assertEquals(View.VISIBLE, bottomBar.getTabWithId(R.id.tab_favorites).visibility)
            assertEquals(View.VISIBLE, bottomBar.getTabWithId(R.id.tab_settings).visibility)
        }
        // the open gate's search button opens the search screen
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
        startMain().findViewById<ImageButton>(R.id.search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theHomePagesComeFromTheConfigWhileTheGateIsOpenAndAreFixedOtherwise() {
        // an open gate: the config's tabs after the categories; "trending", "movie" and any other type
        // take the film database's lists or, for another source, that source's lists
        val config = JSONObject().put("cat", "THEMOVIEDB").put("tabs", org.json.JSONArray()
            .put(JSONObject().put("title", "Hot").put("source", "THEMOVIEDB").put("type", "trending"))
            .put(JSONObject().put("title", "Films").put("source", "THEMOVIEDB").put("type", "movie"))
            .put(JSONObject().put("title", "Shows").put("source", "THEMOVIEDB").put("type", "series"))
            .put(JSONObject().put("title", "Cineb films").put("source", "CINEB").put("type", "movie"))
            .put(JSONObject().put("title", "Cineb shows").put("source", "CINEB").put("type", "series")))
        // Stored as Base64 with NO_WRAP, so the value is one line with no breaks.
        PreferenceStore.set("source_anime_2", Base64.encodeToString(config.toString().toByteArray(), Base64.NO_WRAP))
        var home = shown<HomeFragment>(startMain())
        assertEquals(listOf("Categories", "Hot", "Films", "Shows", "Cineb films", "Cineb shows"), tabTitles(home))
        // without a "default_tab" the third page shows first
        val pager = home.requireView().findViewById<ViewPager>(R.id.viewpager)
        // Index 2 is Films: Categories is 0 and Hot is 1.
        assertEquals(2, pager.currentItem)
        val adapter = pager.adapter as FragmentPagerAdapter
        // getItem is called for each position to read the page types. THEMOVIEDB's trending, movie
        // and series give TmdbTrendingFragment, MovieInfoFragment and TmdbListFragment. CINEB's
        // movie and series give AnimeMovieFragment and AnimeListFragment.
        val kinds = (0 until adapter.count).map { adapter.getItem(it).javaClass }
        assertEquals(listOf(FilterListFragment::class.java, TmdbTrendingFragment::class.java, MovieInfoFragment::class.java,
            TmdbListFragment::class.java, AnimeMovieFragment::class.java, AnimeListFragment::class.java), kinds)
        // TmdbListFragment is page 3, next to the current page 2, so it is created without paging.
        // It lists the series titles.
        assertEquals(listOf("Quiet Valley", "Circuit Kids"), titles(page<TmdbListFragment>(home)))

        // a closed gate: the fixed pages, whatever the config says
        PreferenceStore.set("match_id", false)
        // match_id false closes the gate, so the config's tabs are ignored. The fixed last tab
        // reads "TV shows", spelled differently from the shipped config's "TV Shows".
        home = shown<HomeFragment>(startMain())
        assertEquals(listOf("Categories", "Trending", "Movies", "TV shows"), tabTitles(home))
    }

    /**
     * Fully sets up MainActivity on the given start tab, then runs the package's idle helper.
     */
    private fun startMain(tab: Int = 0) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("start_tab", tab)).setup().get().also { idle() }

    /** The fragment of type [T] the main screen shows now. */
    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        idle()
        // single fails if more than one top-level fragment is visible, so the bottom tabs must
        // hide the ones that are not chosen.
        val fragment = main.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue("${fragment.javaClass.simpleName} shown", fragment is T)
        return fragment as T
    }

    /** The pager page of type [T] a tabbed fragment holds. */
    private inline fun <reified T : Fragment> page(parent: Fragment): T {
        // Waits until a child fragment of type T exists and has a view. first() then picks the
        // first of that type.
        waitFor(T::class.java.simpleName) { parent.childFragmentManager.fragments.any { it is T && it.view != null } }
        return parent.childFragmentManager.fragments.first { it is T } as T
    }

    private fun tabTitles(parent: Fragment): List<String> {
        val tabs = parent.requireView().findViewById<TabLayout>(R.id.tabs)
        // Reads the tab texts in pager order, so they are compared in the same order as the pages.
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** The titles a list screen shows, once it has loaded some. */
    private fun titles(list: Fragment): List<String> {
        val view = list.requireView().findViewById<RecyclerView>(R.id.list)
        @Suppress("UNCHECKED_CAST")
        fun current() = (view.adapter as ListAdapter<Anime, *>).currentList.map { it.title }
        waitFor("${list.javaClass.simpleName}'s titles") { current().isNotEmpty() }
        return current()
    }

    private fun rowTexts(list: RecyclerView): List<String> {
        // The list is measured exactly at 1080×4000 px so that every category row can bind. A row
        // outside that height has no holder and is dropped by mapNotNull.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull {
            list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.title)?.text?.toString()
        }
    }

    /**
     * The !! fails if the row at that position is not bound, so the list must already be laid out,
     * as rowTexts does.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    companion object {
        private val server by lazy { StandInServer().start() }
    }
}
