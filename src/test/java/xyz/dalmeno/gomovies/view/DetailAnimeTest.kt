/*
 * Exercises DetailAnimeActivity against the server for a series and a film. Each title is found
 * through a loader search and opened with the Anime in its "anime" extra. The tests then idle the
 * main looper until the screen's lists get adapters, and only then read their rows. setUp clears
 * the Paper store, nulls the AnimeDatabase field by reflection, writes the server settings and
 * sets "checked" and "match_id"; one test turns "match_id" off. Clicks on the season, episode,
 * play, watchlist and notification controls are checked through the next started activity's
 * extras, the database and the latest toast.
 */
package xyz.dalmeno.gomovies.view

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.Episode
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.rows
import xyz.dalmeno.gomovies.words
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class DetailAnimeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db get() = AnimeDatabase.getInstance(context)

    @Before
    fun setUp() {
        // the settings store and the database helper outlive a test in the same process: each test starts with none
        Paper.book().destroy()
        // animeDb is private, so isAccessible must be set first. set(null, null) then writes null
        // to the static field, since a static field takes no receiver.
        AnimeDatabase::class.java.getDeclaredField("animeDb").apply { isAccessible = true }.set(null, null)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        // Both flags are true for every test here.
        // theGateKeepsEpisodesDownloadAndCategoriesHiddenButNotPlay sets "match_id" back to false
        // after this method runs.
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
    }

    /** The title as a list of the film database hands it to the detail screen: without its details. */
    private fun listed(keyword: String): Anime =
        Loader.createLoader(context, AnimeSource.THEMOVIEDB).search(keyword, "", 0, "")!!.single()!!

    private fun open(anime: Anime): DetailAnimeActivity = Robolectric.buildActivity(
        DetailAnimeActivity::class.java, Intent(context, DetailAnimeActivity::class.java).putExtra("anime", anime)
    ).setup().get()

    /**
     * Polls the condition for up to 15 s, idling the main looper between 20 ms sleeps. It returns
     * the condition's final value, so the caller asserts on it rather than this method failing on
     * timeout.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * Reads the text of the view with the given id in each row that rows() returns for the list.
     */
    private fun labels(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id).text.toString() }

    private fun DetailAnimeActivity.list(id: Int) = findViewById<RecyclerView>(id)

    private fun DetailAnimeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DetailAnimeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Robolectric's nextStartedActivity removes the intent it returns. Each call therefore reads
     * the next start after the one before, and the assertion ties it to AnimePlayer.
     */
    private fun startedPlayer(): Intent {
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(AnimePlayer::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun aSeriesShowsItsDetailsSeasonsAndEpisodesAndPlaysThem() {
        val detail = open(listed("Quiet Valley"))
        // The details fill in after the screen opens, so both the episodes and videos lists must
        // have adapters before any row is read.
        assertTrue(waitFor { detail.list(R.id.episodesView).adapter != null && detail.list(R.id.videosView).adapter != null })
        assertEquals("Quiet Valley", detail.text(R.id.titleAnime))
        assertEquals("A small-town doctor keeps the valley's secrets, season after season.", detail.text(R.id.detailExpand))
        assertTrue(detail.text(R.id.categories).contains("Drama"))
        // Row ids such as season come from xyz.dalmeno.gomovies.R, while the screen's own ids come
        // from xyz.gl.topflix.R.
        assertEquals(listOf("Season 1", "Season 2"), labels(detail.list(R.id.seasonsView), xyz.dalmeno.gomovies.R.id.season))
        assertEquals(listOf("1", "2", "3"), labels(detail.list(R.id.episodesView), xyz.dalmeno.gomovies.R.id.episode))
        assertEquals(listOf("Season 1 Trailer"), labels(detail.list(R.id.videosView), xyz.dalmeno.gomovies.R.id.name))
        assertTrue(detail.shown(R.id.play) && detail.shown(R.id.download) && detail.shown(R.id.notification))
        // the icon buttons, whose art is a placeholder, show their words
        assertTrue(words(detail.window.decorView).containsAll(
            listOf(R.string.label_back, R.string.label_watchlist, R.string.label_notify).map { context.getString(it) }))

        // season 2's second episode is the fifth of the title
        rows(detail.list(R.id.seasonsView))[1].findViewById<Button>(xyz.dalmeno.gomovies.R.id.season).performClick()
        // Clicking the second season's button swaps the episodes list to that season's rows, two
        // of them.
        val season2 = rows(detail.list(R.id.episodesView))
        assertEquals(listOf("1", "2"), season2.map { it.findViewById<Button>(xyz.dalmeno.gomovies.R.id.episode).text.toString() })
        season2[1].findViewById<Button>(xyz.dalmeno.gomovies.R.id.episode).performClick()
        val played = startedPlayer()
        // Season 1 has three episodes, so season 2's episode 2 sits at index 3 + 1 = 4 in the
        // title's flat episode list.
        assertEquals(4, played.getIntExtra("position_episode", -1))
        val parcelled = played.getParcelableExtra<Anime>("anime")!!
        assertEquals("2001_2_2", parcelled.episodes[4].id)

        // the play button starts the first episode
        detail.findViewById<Button>(R.id.play).performClick()
        // startedPlayer reads the next start only, so this intent is the play button's, and it
        // points at index 0.
        assertEquals(0, startedPlayer().getIntExtra("position_episode", -1))
    }

    @Test
    fun theGateKeepsEpisodesDownloadAndCategoriesHiddenButNotPlay() {
        // Written after setUp, this overrides the true value set there, for this test only.
        PreferenceStore.set("match_id", false)
        val detail = open(listed("Quiet Valley"))
        // the play button shows once the episodes are in
        assertTrue(waitFor { detail.shown(R.id.play) })
        assertFalse(detail.shown(R.id.episodesContainer))
        assertFalse(detail.shown(R.id.download))
        assertFalse(detail.shown(R.id.categories))
        // The notification button stays visible even while the gate hides the other parts.
        assertTrue(detail.shown(R.id.notification))
    }

    @Test
    fun aFilmShowsItsDurationCastAndSuggestionsWithoutEpisodesOrSubscribeButton() {
        val detail = open(listed("Orbit Nine"))
        // For a film the test waits for the cast list's adapter and for the suggestion container
        // to be shown, because both fill in after opening.
        assertTrue(waitFor { detail.list(R.id.castsView).adapter != null && detail.shown(R.id.suggestionContainer) })
        assertEquals("128 min", detail.text(R.id.durationInfo))
        assertEquals(listOf("Rosa Reyes"), labels(detail.list(R.id.castsView), xyz.dalmeno.gomovies.R.id.name))
        // The count is read from the adapter directly, with no rows laid out.
        assertEquals(1, detail.list(R.id.suggestion).adapter!!.itemCount)
        assertTrue(detail.text(R.id.categories).contains("Action") && detail.text(R.id.categories).contains("Science Fiction"))
        assertTrue(detail.shown(R.id.play))
        assertFalse(detail.shown(R.id.episodesContainer))
        assertFalse(detail.shown(R.id.notification))
    }

    @Test
    fun theWatchlistButtonSavesAndRemovesTheFavourite() {
        val detail = open(listed("Quiet Valley"))
        val button = detail.findViewById<View>(R.id.addWatchlist)
        button.performClick()
        // Both checks use the title's id "2001". The first click adds the favourite and the second
        // removes it, so the button toggles.
        assertTrue(db.isFavourite("2001"))
        assertEquals(listOf("Quiet Valley"), db.favourites.map { it.title })
        button.performClick()
        assertFalse(db.isFavourite("2001"))
        assertTrue(db.favourites.isEmpty())
    }

    @Test
    fun theNotificationButtonSubscribesAndUnsubscribes() {
        val detail = open(listed("Quiet Valley"))
        val button = detail.findViewById<View>(R.id.notification)
        button.performClick()
        assertTrue(db.isSubscribed("2001"))
        // ShadowToast keeps only the latest toast text, so the text is checked right after each
        // click.
        assertEquals(context.getString(R.string.subscribe_success), ShadowToast.getTextOfLatestToast())
        button.performClick()
        assertFalse(db.isSubscribed("2001"))
        assertEquals(context.getString(R.string.unsubscribe_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSeasonOfTheLastWatchedEpisodeOpensWithItsProgress() {
        val watched = Episode("2001_2_1", "1", season = 2, episode = 1)
        db.setRecentPlay(listed("Quiet Valley"), watched.id, true)
        // 30_000 of 120_000 is a quarter, so the first row's bar should read 30000 * 100 / 120000
        // = 25.
        db.saveEpisodePosition(listed("Quiet Valley"), watched, 30_000, 120_000)
        val detail = open(listed("Quiet Valley"))
        // setRecentPlay marked an episode of season 2, so the screen opens on season 2's two
        // episodes rather than season 1's three.
        assertTrue(waitFor { detail.list(R.id.episodesView).adapter != null })
        val episodes = rows(detail.list(R.id.episodesView))
        assertEquals(listOf("1", "2"), episodes.map { it.findViewById<Button>(xyz.dalmeno.gomovies.R.id.episode).text.toString() })
        assertEquals(25, episodes[0].findViewById<ProgressBar>(xyz.dalmeno.gomovies.R.id.progress).progress)
        assertEquals(0, episodes[1].findViewById<ProgressBar>(xyz.dalmeno.gomovies.R.id.progress).progress)
        // The last watched episode's button must have a different background from the other row's.
        // constantState compares the drawables' shared state, not the Drawable objects.
        assertNotEquals(
            episodes[0].findViewById<View>(xyz.dalmeno.gomovies.R.id.episode).background.constantState,
            episodes[1].findViewById<View>(xyz.dalmeno.gomovies.R.id.episode).background.constantState
        )
    }

    companion object {
        /**
         * Started once on first use and shared by every test in the class.
         */
        private val server by lazy { StandInServer().start() }
    }
}
