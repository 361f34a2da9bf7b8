/*
 * Drives AnimePlayer through episode playback, link fallback, link choice by quality and resuming
 * a recent episode. Titles come from the TheMovieDB loader searching the companion's server.
 * "sources_init" decides whether Filmzie is searched for streams or only links passed to
 * onLinksLoaded are used. playUntil advances the paused main looper 100 ms at a time so the
 * video's clock moves, and each test judges the outcome by the stream URI the video view ends up
 * with. setUp resets the Paper store, the static database helper and Loader's played embeds.
 */
package xyz.dalmeno.gomovies.view

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import io.paperdb.Paper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.view.widget.ExoVideoView
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class AnimePlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, because setUp drops the static helper and each access
     * must reach the current one.
     */
    private val db get() = AnimeDatabase.getInstance(context)
    private val players = ArrayList<ActivityController<AnimePlayer>>()

    @Before
    fun setUp() {
        // the settings store and the database helper outlive a test in the same process: each test starts with none
        Paper.book().destroy()
        AnimeDatabase::class.java.getDeclaredField("animeDb").apply { isAccessible = true }.set(null, null)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        Loader.clearPlayedEmbeds()
    }

    @After
    fun closePlayers() = players.forEach { it.pause().stop().destroy() }

    private fun title(keyword: String): Anime {
        val loader = Loader.createLoader(context, AnimeSource.THEMOVIEDB)
        return loader.fetchAnimeDetails(loader.search(keyword, "", 0, "")!!.single()!!)
    }

    private fun play(anime: Anime, position: Int = 0): AnimePlayer = Robolectric.buildActivity(
        AnimePlayer::class.java,
        Intent(context, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", position)
    ).also { players.add(it) }.setup().get()

    /**
     * The player's video view, read through this extension wherever a test checks the stream.
     */
    private val AnimePlayer.video get() = findViewById<ExoVideoView>(R.id.videoView)

    /** Lets playback time pass, a tenth of a second at a time, until [condition] holds (at most 20 s of real time). */
    private fun playUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return condition()
    }

    private fun filmzie(path: String) = server.url("filmzie") + path

    /**
     * Builds a link from a name and a quality; these tests only compare URIs, so the loopback
     * address need not serve anything.
     */
    private fun link(name: String, quality: Int) = LinkPlay("http://127.0.0.1:1/$name.m3u8", "[X][$name]", quality)

    /**
     * Collects, depth first, the text of every TextView under a view, used to read dialog
     * contents.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anEpisodePlaysItsProgressIsKeptAndTheNextFollows() {
        PreferenceStore.set("sources_init", "FILMZIE")
        val series = title("Quiet Valley")
        val player = play(series)
        val video = player.video
        // Filmzie gives the episode in 720p and 480p: the 720p stream is prepared and plays
        assertTrue(playUntil { video.isPlaying && video.duration > 0 })
        assertEquals("/hls/2001-1-1/720.m3u8", video.videoUri?.path)
        assertEquals("S1E1", player.findViewById<Toolbar>(R.id.toolbar).subtitle)
        // Starting an episode records it as the series' last episode.
        assertEquals("2001_1_1", db.getLastEpisode("2001"))

        // played to its end (10 s), its position is kept and the second episode starts
        assertTrue(playUntil { video.videoUri?.path == "/hls/2001-1-2/720.m3u8" })
        // The first episode's kept position equals its full 10 s length.
        assertEquals(10_000L, db.getEpisodePosition(series.episodes[0]))
        assertTrue(playUntil { video.isPlaying && video.duration > 0 })
        assertEquals("S1E2", player.findViewById<Toolbar>(R.id.toolbar).subtitle)
        assertEquals("2001_1_2", db.getLastEpisode("2001"))
    }

    @Test
    fun anEpisodeAskedForWhileTheLastOnesLinksLoadGetsOnlyItsOwnLinks() {
        PreferenceStore.set("sources_init", "FILMZIE")
        val series = title("Quiet Valley")
        val first = Intent(context, AnimePlayer::class.java).putExtra("anime", series).putExtra("position_episode", 0)
        // Only create() runs, so the first episode's links start loading while the activity has
        // not yet started.
        val screen = Robolectric.buildActivity(AnimePlayer::class.java, first).also { players.add(it) }.create()
        // the first episode's links are still loading when a new intent asks for the second
        screen.newIntent(Intent(first).putExtra("position_episode", 1))
        // The remaining lifecycle steps run after the new intent, so the second episode is what
        // plays.
        val video = screen.start().postCreate(null).resume().visible().get().video
        assertTrue(playUntil { video.isPlaying && video.duration > 0 })
        assertEquals("/hls/2001-1-2/720.m3u8", video.videoUri?.path)
        // the first load's links, once in, stay out of the second episode's
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        // None of the second episode's links may point at the first episode's stream path.
        assertEquals(emptyList<String>(), series.episodes[1].links.map { it.link }.filter { "/2001-1-1/" in it })
    }

    @Test
    fun aLinkThatFailsGivesWayToTheNext() {
        PreferenceStore.set("sources_init", "FILMZIE")
        val series = title("Quiet Valley")
        // a link found for the episode earlier, that its site no longer serves
        series.episodes[0].links = listOf(LinkPlay(filmzie("/hls/gone.m3u8"), "[FZ][Old]", 1080))
        val video = play(series).video
        assertTrue(playUntil { video.videoUri != null })
        assertEquals(filmzie("/hls/gone.m3u8"), video.videoUri.toString())
        // Once that link does not play, the test expects the 480 stream next and a toast about
        // trying another link.
        assertTrue(playUntil { video.duration > 0 })
        assertEquals("/hls/2001-1-1/480.m3u8", video.videoUri?.path)
        assertEquals(context.getString(R.string.retry_another_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBatchOfLinksLosesDuplicatesAndEmptyLinksIsSortedByQualityAndTheLowestOf720OrMorePlays() {
        // no site is searched: only the batch handed in plays
        PreferenceStore.set("sources_init", "")
        val player = play(title("Quiet Valley"))
        // The batch holds a duplicate of a, an empty link e and qualities 360, 720 and 1080; 720
        // is the lowest at or above 720, so a plays.
        player.onLinksLoaded(listOf(link("a", 720), link("b", 360), link("a", 720), link("d", 1080), LinkPlay("", "[X][e]", 480)))
        assertEquals(link("a", 720).link, player.video.videoUri.toString())
        assertEquals("720", player.findViewById<TextView>(R.id.quality).text)

        player.findViewById<View>(R.id.quality).performClick()
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // Measuring and laying out the dialog's list at 2000 px makes the RecyclerView bind its
        // rows, so there are children to read.
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 2000, 2000)
        val items = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }.filter { it.isNotEmpty() }
        // Rows read "quality - name", ascending, with the duplicate and the empty link gone.
        assertEquals(listOf("360 - [X][b]", "720 - [X][a]", "1080 - [X][d]"), items)
    }

    @Test
    fun without720TheLowestPlaysAndPreferringLessTheLowestOf360OrMoreElseTheBest() {
        // no site is searched: only the batch handed in plays
        PreferenceStore.set("sources_init", "")
        val series = title("Quiet Valley")
        // A new player for each batch; the first stream it sets is the choice.
        fun firstPlayed(links: List<LinkPlay>): String {
            val player = play(series)
            player.onLinksLoaded(links)
            return player.video.videoUri.toString()
        }
        // With no link at 720 or more, the lowest, 360, plays.
        assertEquals(link("b", 360).link, firstPlayed(listOf(link("a", 480), link("b", 360))))
        // With high quality not preferred, the lowest at 360 or more wins, so 480 from 1080, 480
        // and 240; with none reaching 360, the best, 240 from 144 and 240, plays.
        PreferenceStore.set("player_prefer_high_quality", false)
        assertEquals(link("b", 480).link, firstPlayed(listOf(link("a", 1080), link("b", 480), link("c", 240))))
        assertEquals(link("b", 240).link, firstPlayed(listOf(link("a", 144), link("b", 240))))
    }

    @Test
    fun anotherRecentEpisodeIsOfferedAndResumesWhereItStopped() {
        PreferenceStore.set("sources_init", "FILMZIE")
        val series = title("Quiet Valley")
        // Records the second episode as recently played, on a separately fetched copy of the
        // title.
        db.setRecentPlay(title("Quiet Valley"), "2001_1_2", true)
        // Saves 4 s played of a 10 s length for the second episode.
        db.saveEpisodePosition(series, series.episodes[1], 4_000, 10_000)
        val video = play(series, 0).video
        // Opening the first episode shows a dialog offering the recent one.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.window!!.decorView).any { it.contains("S1E2") })
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(playUntil { video.duration > 0 })
        assertEquals("/hls/2001-1-2/720.m3u8", video.videoUri?.path)
        // The resumed episode starts at or after the saved 4 s.
        assertTrue(video.currentPosition >= 4_000)
    }

    companion object {
        /**
         * One server per class, started on first use.
         */
        private val server by lazy { StandInServer().start() }
    }
}
