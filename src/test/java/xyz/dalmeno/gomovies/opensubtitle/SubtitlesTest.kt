/*
 * Exercises subtitle search, download and display, both in AnimePlayer and in the SubtitleManager
 * singleton, against the companion's server. play looks a title up through the TheMovieDB loader,
 * fetches its details and starts the player on the first episode. idleUntil and captionsUntil then
 * let the main looper run while background loads finish. captionsUntil also moves the looper clock
 * forward in 100 ms steps so playback advances, and it records each new caption. SubtitlePrefs and
 * PreferenceStore values set before play choose the language, the style and the stream source.
 */
package xyz.dalmeno.gomovies.opensubtitle

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import io.paperdb.Paper
import java.time.Duration
import org.junit.After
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
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.PreferenceStore
import unnamed.ResultListener
import unnamed.ServerItem
import unnamed.SubtitleLanguage
import unnamed.SubtitlePrefs
import unnamed.SubtitleResult
import unnamed.YifySubtitleLoader
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.rows
import xyz.dalmeno.gomovies.view.AnimePlayer
import xyz.dalmeno.gomovies.words
import xyz.dalmeno.gomovies.view.widget.ExoVideoView
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val players = ArrayList<ActivityController<AnimePlayer>>()
    private val vietnamese = SubtitleLanguage("vie", "Vietnamese", "vietnamese", "vi")

    @Before
    fun setUp() {
        // the settings store and the database helper outlive a test in the same process: each test starts with none
        Paper.book().destroy()
        // Reflection nulls the private static animeDb field, so AnimeDatabase.getInstance builds a
        // new helper instead of returning the one an earlier test made.
        AnimeDatabase::class.java.getDeclaredField("animeDb").apply { isAccessible = true }.set(null, null)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        // Filmzie as the initial source is what yields the episode streams whose paths contain
        // /2001-1-1/ and /2001-1-2/.
        PreferenceStore.set("sources_init", "FILMZIE")
        // Loader keeps its played embeds statically, so they are cleared for each test.
        Loader.clearPlayedEmbeds()
    }

    @After
    fun closePlayers() = players.forEach { it.pause().stop().destroy() }

    private fun play(keyword: String): AnimePlayer {
        val loader = Loader.createLoader(context, AnimeSource.THEMOVIEDB)
        // The search must return exactly one title; its episodes come from fetchAnimeDetails.
        val anime: Anime = loader.fetchAnimeDetails(loader.search(keyword, "", 0, "")!!.single()!!)
        return Robolectric.buildActivity(
            AnimePlayer::class.java,
            Intent(context, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", 0)
        ).also { players.add(it) }.setup().get()
    }

    private fun idleUntil(millis: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        // Background results only land once the paused main looper runs, so each round idles it
        // and sleeps 20 ms of real time; the caller asserts on the final check.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /** Plays on, a tenth of a second at a time, until [condition]; the captions [subtitle] showed on the way. */
    private fun captionsUntil(subtitle: TextView, condition: () -> Boolean): List<String> {
        val shown = ArrayList<String>()
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // idleFor moves the paused looper's clock 100 ms forward and runs what falls due,
            // which is how video time passes here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val text = subtitle.text.toString()
            // Keeps only visible, non-empty text that differs from the previous entry, so a
            // caption held over several steps counts once.
            if (subtitle.visibility == View.VISIBLE && text.isNotEmpty() && text != shown.lastOrNull()) shown.add(text)
            Thread.sleep(30)
        }
        return shown
    }

    /** Opens the player's subtitle dialog: its view. */
    private fun subtitleDialog(player: AnimePlayer): View {
        // The click runs the fragment transaction on the main looper, so the dialog is found by
        // its tag only after idling.
        player.findViewById<View>(R.id.subtitle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (player.supportFragmentManager.findFragmentByTag("subtitle_dialog") as DialogFragment).requireView()
    }

    @Test
    fun aChosenSubtitleIsDownloadedAndItsCaptionsShowWhilePlaying() {
        SubtitlePrefs.subLanguage = vietnamese
        val player = play("Quiet Valley")
        val video = player.findViewById<ExoVideoView>(R.id.videoView)
        val subtitle = player.findViewById<TextView>(R.id.subtitleView)
        // The stream must be prepared before the subtitle dialog is opened.
        assertTrue(idleUntil { video.duration > 0 })
        // No subtitle is chosen yet, so the caption view is not showing.
        assertFalse(subtitle.visibility == View.VISIBLE)

        val dialog = subtitleDialog(player)
        val list = dialog.findViewById<RecyclerView>(xyz.dalmeno.gomovies.R.id.listLanguage)
        // The list fills asynchronously from the subtitle search.
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        assertEquals("Vietnamese", dialog.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.chooseLanguage).text)
        val row = rows(list).single()
        assertEquals("Quiet.Valley.S01E01.720p.WEB.srt", row.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.subtitleName).text)
        // Choosing the row starts the subtitle's download.
        row.performClick()

        // Captions are gathered until the player moves on to the second episode, that is, until
        // the first has played through.
        val shown = captionsUntil(subtitle) { video.videoUri.toString().contains("/2001-1-2/") }
        // Both captions are expected in order, and the second keeps its line break.
        assertEquals(listOf("Xin chao thung lung", "hai dong\nchu"), shown)
        assertEquals(vietnamese, SubtitlePrefs.subLanguage)
    }

    @Test
    fun withSubtitlesOnThePlayerTakesTheFirstInTheChosenLanguageAndShowsItInTheChosenStyle() {
        // With subtitles on before playing, the player itself picks the subtitle; no dialog is
        // opened in this test.
        SubtitlePrefs.isSubtitleEnabled = true
        SubtitlePrefs.subLanguage = vietnamese
        SubtitlePrefs.textSize = 20
        SubtitlePrefs.isTextBold = true
        SubtitlePrefs.hasTextBackground = false
        val player = play("Quiet Valley")
        val video = player.findViewById<ExoVideoView>(R.id.videoView)
        val subtitle = player.findViewById<TextView>(R.id.subtitleView)
        assertTrue(idleUntil { video.duration > 0 })
        // 20 sp is converted to pixels with the display metrics, since textSize is in pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20F, player.resources.displayMetrics), subtitle.textSize)
        assertEquals(Typeface.BOLD, subtitle.typeface.style)
        // With hasTextBackground off, the background is a transparent ColorDrawable.
        assertEquals(Color.TRANSPARENT, (subtitle.background as ColorDrawable).color)

        val shown = captionsUntil(subtitle) { video.videoUri.toString().contains("/2001-1-2/") }
        assertEquals("Xin chao thung lung", shown.firstOrNull())
    }

    @Test
    fun aFilmListsItsSubtitlesFromBothServicesAndALanguageWithNoneListsNone() {
        val player = play("Harbor Lights")
        assertTrue(idleUntil { player.findViewById<ExoVideoView>(R.id.videoView).duration > 0 })
        val list = subtitleDialog(player).findViewById<RecyclerView>(xyz.dalmeno.gomovies.R.id.listLanguage)
        // Four rows are expected: two names in each of two naming styles, compared as a set so
        // order does not matter.
        assertTrue(idleUntil { list.adapter?.itemCount == 4 })
        assertEquals(setOf("Harbor.Lights.2019.1080p.BluRay.srt", "Harbor.Lights.2019.720p.WEB.srt",
            "harbor.lights.2019.1080p.bluray.english.yify.srt", "harbor.lights.2019.720p.web.english.yify.srt"),
            rows(list).map { it.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.subtitleName).text.toString() }.toSet())

        val answers = ArrayList<List<ServerItem>>()
        // Calls SubtitleLoader.load directly for French with the film's IMDb id and empty other
        // fields; the listener keeps every answer.
        SubtitleLoader.load("tt9100101", "", "", SubtitleLanguage("fre", "French", "french", "fr"), object : ResultListener {
            override fun onResults(listServer: List<ServerItem>) { answers.add(listServer) }
        })
        // Two answers, each an empty list: a language with no subtitles still gets replies, just
        // empty ones.
        assertTrue(idleUntil { answers.size == 2 })
        assertEquals(listOf(0, 0), answers.map { it.size })
    }

    @Test
    fun anotherLanguageChosenInTheDialogTakesTheLastOnesRowsAway() {
        val player = play("Harbor Lights")
        assertTrue(idleUntil { player.findViewById<ExoVideoView>(R.id.videoView).duration > 0 })
        val dialog = subtitleDialog(player)
        val list = dialog.findViewById<RecyclerView>(xyz.dalmeno.gomovies.R.id.listLanguage)
        assertTrue(idleUntil { list.adapter?.itemCount == 4 })
        assertEquals(4, rows(list).size)
        // Opens the language chooser, a MaterialDialog shown on its own.
        dialog.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.chooseLanguage).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog })
        val languages = ShadowDialog.getLatestDialog() as MaterialDialog
        // Picks the French row, then confirms with the positive button.
        rows(languages.getRecyclerView()).first { "French" in words(it) }.performClick()
        languages.getActionButton(WhichButton.POSITIVE).performClick()
        // the next frame, while the search in French runs
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        assertEquals(0, list.childCount)
    }

    @Test
    fun aSubtitleStillDownloadingWhenTheNextTitleIsSetUpIsDropped() {
        // getInstance hands back one shared manager, so its selection and setup persist between
        // calls.
        val manager = SubtitleManager.getInstance(context)
        var caption = ""
        // Selected before setup, so its download belongs to the previous title.
        manager.setSelectedSubtitle(SubtitleResult("1", "plain.srt", "${server.url("opensubtitles")}/download/1.srt", "English", "srt", ""))
        // Empty ids for the new title; the first callback keeps each caption and the second does
        // nothing.
        manager.setup("", "", "", false, { caption = it }, {})
        // its captions never reach the next title
        assertFalse(idleUntil(3_000) { manager.onPositionChanged(9_000); caption.isNotEmpty() })
    }

    @Test
    fun aSubtitleFileIsReadPlainOrFromAZipAndNoneTurnsSubtitlesOff() {
        val manager = SubtitleManager.getInstance(context)
        var caption = ""
        // setup comes first here, so subtitles chosen afterwards belong to this title.
        manager.setup("", "", "", false, { caption = it }, {})
        // Selects the subtitle, then repeats the position update each round until the callback
        // gives the expected text, since the file downloads in the background.
        fun captionAt(subtitle: SubtitleResult, position: Long, expected: String): Boolean {
            manager.setSelectedSubtitle(subtitle)
            return idleUntil { manager.onPositionChanged(position); caption == expected }
        }
        val plain = SubtitleResult("1", "plain.srt", "${server.url("opensubtitles")}/download/1.srt", "English", "srt", "")
        assertTrue(captionAt(plain, 9_000, "The storm has passed.\nThe sea has not."))
        // YIFY's archives hold the file among others
        assertTrue(captionAt(YifySubtitleLoader().fetchSubtitles("tt9100101", "", "", vietnamese).single(), 1_000, "Nhat ky nguoi gac den."))
        // Choosing a subtitle turned subtitles on in the preferences.
        assertTrue(SubtitlePrefs.isSubtitleEnabled)

        // Selecting none turns subtitles off again.
        manager.setSelectedSubtitle(null)
        assertFalse(SubtitlePrefs.isSubtitleEnabled)
        caption = ""
        // At 1 s, where the YIFY file had a caption, no caption comes any more.
        manager.onPositionChanged(1_000)
        assertEquals("", caption)
    }

    companion object {
        /**
         * One server per class, started on first use.
         */
        private val server by lazy { StandInServer().start() }
    }
}
