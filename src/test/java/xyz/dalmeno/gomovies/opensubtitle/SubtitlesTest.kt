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
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.paperdb.Paper
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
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
import standin.StandInServer
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.PreferenceStore
import unnamed.SubtitleLanguage
import unnamed.SubtitlePrefs
import unnamed.SubtitleResult
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.AnimePlayer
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
        AnimeDatabase::class.java.getDeclaredField("animeDb").apply { isAccessible = true }.set(null, null)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("opensubtitles", subtitles.url)
        PreferenceStore.set("sources_init", "FILMZIE")
        Loader.clearPlayedEmbeds()
    }

    @After
    fun closePlayers() = players.forEach { it.pause().stop().destroy() }

    private fun play(keyword: String): AnimePlayer {
        val loader = Loader.createLoader(context, AnimeSource.THEMOVIEDB)
        val anime: Anime = loader.fetchAnimeDetails(loader.search(keyword, "", 0, "")!!.single()!!)
        return Robolectric.buildActivity(
            AnimePlayer::class.java,
            Intent(context, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", 0)
        ).also { players.add(it) }.setup().get()
    }

    private fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val text = subtitle.text.toString()
            if (subtitle.visibility == View.VISIBLE && text.isNotEmpty() && text != shown.lastOrNull()) shown.add(text)
            Thread.sleep(30)
        }
        return shown
    }

    private fun rows(list: RecyclerView): List<View> {
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 2000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun aChosenSubtitleIsDownloadedAndItsCaptionsShowWhilePlaying() {
        SubtitlePrefs.subLanguage = vietnamese
        val player = play("Quiet Valley")
        val video = player.findViewById<ExoVideoView>(R.id.videoView)
        val subtitle = player.findViewById<TextView>(R.id.subtitleView)
        assertTrue(idleUntil { video.duration > 0 })
        assertFalse(subtitle.visibility == View.VISIBLE)

        player.findViewById<View>(R.id.subtitle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = player.supportFragmentManager.findFragmentByTag("subtitle_dialog") as DialogFragment
        val list = dialog.requireView().findViewById<RecyclerView>(xyz.dalmeno.gomovies.R.id.listLanguage)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        assertEquals("Vietnamese", dialog.requireView().findViewById<TextView>(xyz.dalmeno.gomovies.R.id.chooseLanguage).text)
        val row = rows(list).single()
        assertEquals("tt9200201-1-1-vie.srt", row.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.subtitleName).text)
        row.performClick()

        val shown = captionsUntil(subtitle) { video.videoUri.toString().contains("/2001-1-2/") }
        assertEquals(listOf("Hello from S1E1 (vie)", "two lines\nof text"), shown)
        assertEquals(vietnamese, SubtitlePrefs.subLanguage)
    }

    @Test
    fun withSubtitlesOnThePlayerTakesTheFirstInTheChosenLanguageAndShowsItInTheChosenStyle() {
        SubtitlePrefs.isSubtitleEnabled = true
        SubtitlePrefs.subLanguage = vietnamese
        SubtitlePrefs.textSize = 20
        SubtitlePrefs.isTextBold = true
        SubtitlePrefs.hasTextBackground = false
        val player = play("Quiet Valley")
        val video = player.findViewById<ExoVideoView>(R.id.videoView)
        val subtitle = player.findViewById<TextView>(R.id.subtitleView)
        assertTrue(idleUntil { video.duration > 0 })
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20F, player.resources.displayMetrics), subtitle.textSize)
        assertEquals(Typeface.BOLD, subtitle.typeface.style)
        assertEquals(Color.TRANSPARENT, (subtitle.background as ColorDrawable).color)

        val shown = captionsUntil(subtitle) { video.videoUri.toString().contains("/2001-1-2/") }
        assertEquals("Hello from S1E1 (vie)", shown.firstOrNull())
    }

    @Test
    fun aSubtitleFileIsReadPlainOrFromAZipAndNoneTurnsSubtitlesOff() {
        val manager = SubtitleManager.getInstance(context)
        var caption = ""
        manager.setup("", "", "", false, { caption = it }, {})
        fun captionAt(file: String, position: Long, expected: String): Boolean {
            manager.setSelectedSubtitle(SubtitleResult(file, file, "${subtitles.url}/download/$file", "English", "srt", ""))
            return idleUntil { manager.onPositionChanged(position); caption == expected }
        }
        assertTrue(captionAt("tt1-1-1-eng.srt", 9_000, "two lines\nof text"))
        // YIFY's archives hold the file among others
        assertTrue(captionAt("tt2-2-3-eng.zip", 1_000, "Hello from S2E3 (eng)"))
        assertTrue(SubtitlePrefs.isSubtitleEnabled)

        manager.setSelectedSubtitle(null)
        assertFalse(SubtitlePrefs.isSubtitleEnabled)
        caption = ""
        manager.onPositionChanged(1_000)
        assertEquals("", caption)
    }

    /**
     * Stands in for OpenSubtitles (its search by IMDb id, season, episode and language) and its
     * downloads: each subtitle file is made from its name (<imdb>-<season>-<episode>-<language>),
     * gzipped as OpenSubtitles serves it, zipped with a readme as YIFY does, else plain.
     */
    private class SubtitleSite {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url get() = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/search/") { exchange ->
                val params = exchange.requestURI.path.split('/').filter { '-' in it }
                    .associate { it.substringBefore('-') to it.substringAfter('-') }
                val name = "tt${params["imdbid"]}-${params["season"].orEmpty()}-${params["episode"].orEmpty()}-${params["sublanguageid"]}"
                val found = if (params["imdbid"] == "9200201") JSONArray().put(JSONObject().put("IDSubtitleFile", name)
                    .put("SubFileName", "$name.srt").put("SubDownloadLink", "$url/download/$name.gz")
                    .put("LanguageName", params["sublanguageid"]).put("SubFormat", "srt").put("SubEncoding", "UTF-8")) else JSONArray()
                send(exchange, found.toString().toByteArray())
            }
            server.createContext("/download/") { exchange ->
                val file = exchange.requestURI.path.substringAfterLast('/')
                val name = file.substringBeforeLast('.')
                val srt = srt(name).toByteArray()
                send(exchange, when (file.substringAfterLast('.')) {
                    "gz" -> ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(srt) } }.toByteArray()
                    "zip" -> ByteArrayOutputStream().also { out ->
                        ZipOutputStream(out).use { zip ->
                            zip.putNextEntry(ZipEntry("readme.txt"))
                            zip.write("Downloaded from YIFY".toByteArray())
                            zip.putNextEntry(ZipEntry("$name.srt"))
                            zip.write(srt)
                        }
                    }.toByteArray()
                    else -> srt
                })
            }
            server.start()
        }

        private fun srt(name: String): String {
            val (_, season, episode, language) = name.split('-')
            return "1\r\n00:00:00,500 --> 00:00:08,000\r\n<i>Hello</i> from S${season}E$episode ($language)\r\n\r\n" +
                "2\r\n00:00:08,500 --> 00:00:09,900\r\ntwo lines\r\nof text\r\n"
        }

        private fun send(exchange: HttpExchange, body: ByteArray) {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    companion object {
        private val server by lazy { StandInServer().start() }
        private val subtitles by lazy { SubtitleSite() }
    }
}
