/*
 * Robolectric tests of the main screen's favourites tab and of the detail screen, run against the
 * app's database. Each test clears the settings book and the saved-list tables, then writes rows
 * through AnimeDatabase or clicks on a detail screen, starts MainActivity on the favourites tab
 * and reads what the tab's pages list. The helpers favoritesTab, page and titles idle the main
 * looper or poll with waitFor until fragments and adapter lists exist, so they are called in that
 * order: tab, then page, then titles. Changes made while the screen is up are read back only after
 * pause().resume() on its controller.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.rows
import xyz.dalmeno.gomovies.view.CollectionActivity
import xyz.dalmeno.gomovies.view.DetailAnimeActivity
import xyz.dalmeno.gomovies.view.home.MainActivity
import xyz.dalmeno.gomovies.waitFor
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AnimeDatabase.getInstance(app) again instead of keeping a
     * reference across tests.
     */
    private val db get() = AnimeDatabase.getInstance(app)

    /**
     * These are getters, so each access builds a new Anime: the apply in aFilmsRowShowsItsRuntime
     * changes only its own copy and leaves every other test's harbor untouched.
     */
    private val harbor get() = Anime("1001", "Harbor Lights", "https://image.tmdb.org/t/p/w300/harbor-lights.jpg", true, "7.4", animeSource = AnimeSource.THEMOVIEDB)
    private val noodle get() = Anime("1004", "Noodle Heist", "https://image.tmdb.org/t/p/w300/noodle-heist.jpg", true, "7.1", animeSource = AnimeSource.THEMOVIEDB)
    private val valley get() = Anime("2001", "Quiet Valley", "https://image.tmdb.org/t/p/w300/quiet-valley.jpg", false, "8.2", animeSource = AnimeSource.THEMOVIEDB)

    @Before
    fun nothingSaved() {
        // The settings book is wiped first, then refilled from the server's settings plus the
        // "checked" and "match_id" flags, so every test starts from the same preferences.
        Paper.book().destroy()
        // Reading server here starts the lazy server on the first test; later tests reuse it.
        server.settings.forEach { (k, v) -> PreferenceStore.set(k, v) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
        // the saved lists are tables of the app's database, which the process keeps open
        listOf("favourite", "recent_play", "recent_episode_play", "collections").forEach { db.writableDatabase.delete(it, null, null) }
    }

    @Test
    fun aTitleAddedToTheWatchlistOnItsDetailShowsInTheFavoritesTab() {
        // setup() takes the detail screen through create, start and resume, so its buttons are
        // bound before the click.
        val detail = Robolectric.buildActivity(DetailAnimeActivity::class.java,
            Intent(app, DetailAnimeActivity::class.java).putExtra("anime", harbor)).setup().get()
        detail.findViewById<View>(R.id.addWatchlist).performClick()

        // The watchlist is the tab's first page, so no ViewPager switch is needed here.
        val favorites = favoritesTab(startFavorites().get())
        assertEquals(listOf("Harbor Lights"), titles(page<WatchlistFragment>(favorites)))
    }

    @Test
    fun aFilmsRowShowsItsRuntime() {
        // a film whose page numbers no episode
        db.setFavourite(harbor.apply { runtime = "112 min"; currentEpisode = 0 }, true)

        val watchlist = page<WatchlistFragment>(favoritesTab(startFavorites().get()))
        // Called only to wait until the list has loaded, so the rows read next exist.
        titles(watchlist)
        // single() also checks that exactly one row is shown.
        val badge = rows(watchlist.requireView().findViewById(R.id.list)).single().findViewById<TextView>(R.id.episode)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("112 min", badge.text.toString())
    }

    @Test
    fun aPlayedTitleShowsInTheRecentList() {
        // what the player records when an episode plays
        db.setRecentPlay(valley, "2001_1_2", true)

        val favorites = favoritesTab(startFavorites().get())
        // The recent list is the pager's second page; selecting it lets page() find its fragment
        // with a view.
        favorites.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        assertEquals(listOf("Quiet Valley"), titles(page<RecentMoviesFragment>(favorites)))
    }

    @Test
    fun theListsAreNewestFirstAndFollowChangesMadeOnOtherScreens() {
        db.setFavourite(harbor, true)
        // The short sleeps space the writes apart in time, so the expected newest-first order is
        // not a tie.
        Thread.sleep(5)
        db.setFavourite(noodle, true)
        // adding a title again keeps its place
        Thread.sleep(5)
        db.setFavourite(harbor, true)
        db.setRecentPlay(harbor, "1001", true)
        Thread.sleep(5)
        db.setRecentPlay(valley, "2001_1_1", true)
        Thread.sleep(5)
        // playing a title again moves it to the top, once
        db.setRecentPlay(harbor, "1001", true)

        val controller = startFavorites()
        val favorites = favoritesTab(controller.get())
        val watchlist = page<WatchlistFragment>(favorites)
        val recent = page<RecentMoviesFragment>(favorites)
        // Harbor was added first and Noodle second; adding Harbor again kept its place, so Noodle
        // leads. In the recent list Harbor was played again after Valley, so it leads, and appears
        // once.
        assertEquals(listOf("Noodle Heist", "Harbor Lights"), titles(watchlist))
        assertEquals(listOf("Harbor Lights", "Quiet Valley"), titles(recent))

        // changed on another screen: the lists show it when the main screen comes back
        db.setFavourite(noodle, false)
        // Passing false removes Valley from the recent list; the episode id is then empty.
        db.setRecentPlay(valley, "", false)
        controller.pause().resume()
        // waitFor polls the condition, since the reload after resume finishes later than the call.
        waitFor("the lists to follow") { titles(watchlist) == listOf("Harbor Lights") && titles(recent) == listOf("Harbor Lights") }

        // the last one removed empties the list
        db.setFavourite(harbor, false)
        controller.pause().resume()
        // titles() waits for a non-empty list and so cannot observe an empty one; the adapter's
        // currentList is read directly instead.
        @Suppress("UNCHECKED_CAST")
        val shown = watchlist.requireView().findViewById<RecyclerView>(R.id.list).adapter as ListAdapter<Anime, *>
        waitFor("the empty watchlist") { shown.currentList.isEmpty() }
    }

    @Test
    fun deletingAPlayedTitlesHistoryOnItsDetailDropsItAndItsEpisodePositions() {
        val played = valley
        val episode = Episode("2001_1_2", "2", season = 1, episode = 2)
        db.setRecentPlay(played, episode.id, true)
        // 30 s of 120 s is stored so there is a position for the delete to remove.
        db.saveEpisodePosition(played, episode, 30_000, 120_000)

        val detail = Robolectric.buildActivity(DetailAnimeActivity::class.java,
            Intent(app, DetailAnimeActivity::class.java).putExtra("anime", valley)).setup().get()
        // Robolectric's shadow exposes the menu the activity built, so the item's visibility can
        // be checked before it is chosen.
        val menu = shadowOf(detail).optionsMenu
        assertTrue(menu.findItem(R.id.delete_history_play).isVisible)
        // Choosing the item only opens a confirmation dialog; nothing is deleted until its
        // positive button is clicked on the next line.
        detail.onOptionsItemSelected(menu.findItem(R.id.delete_history_play))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        assertFalse(db.isRecentPlay("2001"))
        // A deleted position reads back as 0, and the last episode as an empty string.
        assertEquals(0L, db.getEpisodePosition(episode))
        assertEquals("", db.getLastEpisode("2001"))
    }

    @Test
    fun savedCollectionsAreListedOnceNewestFirstAndOpenTheirTitles() {
        val orbit = MovieCollection("7001", "Orbit Collection", "https://image.tmdb.org/t/p/w500/orbit-collection.jpg", "collection")
        val picks = MovieCollection("8001", "Weekend Picks", "https://image.tmdb.org/t/p/w500/weekend-picks.jpg", "list")
        // Orbit is saved first and Picks later, with a sleep between, so Picks is the newer one;
        // the second save of Orbit must neither duplicate it nor move it ahead.
        db.saveCollection(orbit)
        Thread.sleep(5)
        db.saveCollection(picks)
        // saving it again changes nothing
        db.saveCollection(orbit)
        assertTrue(db.collectionExists(orbit))

        val controller = startFavorites()
        val favorites = favoritesTab(controller.get())
        // Collections are the pager's third page.
        favorites.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        val saved = page<CollectionFragment>(favorites).requireView().findViewById<RecyclerView>(R.id.list)
        waitFor("the saved collections") { rows(saved).size == 2 }
        assertEquals(listOf("Weekend Picks", "Orbit Collection"), rows(saved).map { it.findViewById<TextView>(R.id.title).text.toString() })

        // Row 1 is Orbit, the older collection, as the assertion above shows.
        rows(saved)[1].performClick()
        // The click starts no real activity under Robolectric; the application shadow records the
        // intent instead.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CollectionActivity::class.java.name, opened.component!!.className)
        // The whole saved collection travels as the "list" extra and must equal the one saved.
        assertEquals(orbit, opened.getParcelableExtra("list", MovieCollection::class.java))

        db.deleteCollection(picks)
        assertFalse(db.collectionExists(picks))
        controller.pause().resume()
        waitFor("the deleted collection to go") { rows(saved).map { it.findViewById<TextView>(R.id.title).text.toString() } == listOf("Orbit Collection") }
    }

    /**
     * The "start_tab" extra opens the main screen with the tab that favoritesTab then looks for;
     * setup() brings the activity to resumed.
     */
    private fun startFavorites(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("start_tab", 3)).setup()

    private fun favoritesTab(main: MainActivity): FavoritesFragment {
        // Idling the main looper runs pending fragment transactions, so the tab's fragment exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // single fails the test unless exactly one visible FavoritesFragment is attached.
        return main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single { it.isVisible }
    }

    private inline fun <reified T : Fragment> page(parent: Fragment): T {
        // Pager pages are child fragments created lazily, so this waits until one of type T has a
        // view; reified T lets the check and the cast use the type.
        waitFor(T::class.java.simpleName) { parent.childFragmentManager.fragments.any { it is T && it.view != null } }
        return parent.childFragmentManager.fragments.first { it is T } as T
    }

    /** The titles a list screen shows, once it has loaded some. */
    private fun titles(list: Fragment): List<String> {
        // Every list screen here keeps its rows in a RecyclerView with id list, backed by a
        // ListAdapter of Anime.
        val view = list.requireView().findViewById<RecyclerView>(R.id.list)
        @Suppress("UNCHECKED_CAST")
        fun current() = (view.adapter as ListAdapter<Anime, *>).currentList.map { it.title }
        waitFor("${list.javaClass.simpleName}'s titles") { current().isNotEmpty() }
        return current()
    }

    companion object {
        /**
         * Lazy in the companion, so one server is started for the whole class and shared by all
         * its tests.
         */
        private val server by lazy { StandInServer().start() }
    }
}
