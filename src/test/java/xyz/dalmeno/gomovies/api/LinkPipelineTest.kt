package xyz.dalmeno.gomovies.api

import io.paperdb.Paper
import io.reactivex.disposables.Disposable
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import unnamed.Anime
import unnamed.LinkPlayListener
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.waitFor

@RunWith(RobolectricTestRunner::class)
class LinkPipelineTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheStandIn() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
        // The book is destroyed first and only then are the addresses written; the reverse order
        // would wipe the addresses just set.
        server.settings.forEach { (key, address) -> AppConfig.setString(key, address) }
    }

    private fun title(keyword: String): Anime {
        val loader = Loader.createLoader(context, AnimeSource.THEMOVIEDB)
        // The search must give exactly one result or single() throws; the details are then
        // fetched, so the title carries its episodes for the link search.
        return loader.fetchAnimeDetails(loader.search(keyword, "", 0, "")!!.single()!!)
    }

    /** Runs the link search and collects what reaches the listener until [expected] links came. */
    private fun links(anime: Anime, episodeIndex: Int, expected: Int): List<LinkPlay> {
        lateinit var disposable: Disposable
        // The disposable is assigned inside the start lambda, so it is set before collect starts
        // polling; disposing it afterwards stops the search from delivering into a list nobody
        // reads.
        return collect(expected) { disposable = Loader.loadAllLinks(context, anime, episodeIndex, it) }.also { disposable.dispose() }
    }

    /** What reaches the listener [start] is given, until [expected] links came. */
    private fun collect(expected: Int, start: (LinkPlayListener) -> Unit): List<LinkPlay> {
        val received = ArrayList<LinkPlay>()
        start(object : LinkPlayListener {
            override fun onLinksLoaded(list: List<LinkPlay>) {
                received.addAll(list)
            }
        })
        // Polls for up to 30 seconds, idling the main looper so anything posted there runs. It
        // stops as soon as received reaches expected, so later links are not seen. On timeout the
        // short list is returned and the assertions fail on it.
        val deadline = System.currentTimeMillis() + 30_000
        while (received.size < expected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return received
    }

    @Test
    fun aFilmsLinksComeFromTheSitesAndTheirHosts() {
        // 4 is two streams from the first site plus one link from each of the second site's two
        // hosts.
        val links = links(title("Harbor Lights"), 0, 4)
        val byLabel = links.groupBy { it.label }
        // Filmzie lists the film's HLS variants itself
        assertEquals(listOf(720, 480), byLabel.getValue("[FZ][Stream]").map { it.quality })
        assertTrue(byLabel.getValue("[FZ][Stream]").first().linkOriginal.endsWith("/hls/1001/720.m3u8"))
        // Cineb's servers are embed pages that the hosts' providers resolve
        assertEquals(listOf(server.url("voe") + "/media/1001/master.m3u8"), byLabel.getValue("[CN][Voe]").map { it.linkOriginal })
        assertEquals(1080, byLabel.getValue("[CN][Voe]").single().quality)
        assertTrue(byLabel.getValue("[CN][Mixdrop]").single().linkOriginal.endsWith("/media/1001.mp4"))
        assertTrue(links.none { it.isEmbed })
    }

    @Test
    fun aSeriesEpisodesLinksAreThoseOfTheSameSeasonAndNumber() {
        val series = title("Quiet Valley")
        val index = series.episodes.indexOfFirst { it.season == 2 && it.episode == 1 }
        val links = links(series, index, 4)
        assertEquals(setOf("[FZ][Stream]", "[CN][Voe]", "[CN][Mixdrop]"), links.map { it.label }.toSet())
        assertTrue(links.first { it.label == "[FZ][Stream]" }.linkOriginal.contains("/hls/2001-2-1/"))
        assertEquals(server.url("voe") + "/media/2001-2-1/master.m3u8", links.first { it.label == "[CN][Voe]" }.linkOriginal)
    }

    @Test
    fun aHostTheConfigTurnsOffIsNotAsked() {
        PreferenceStore.set("Voe", false)
        // With that host switched off, 3 is the two streams plus the one remaining host link.
        val links = links(title("Harbor Lights"), 0, 3)
        assertEquals(setOf("[FZ][Stream]", "[CN][Mixdrop]"), links.map { it.label }.toSet())
    }

    @Test
    fun aHostsMasterPlaylistGivesEachStreamItsHeightAndFullAddress() {
        // the playlist ends each stream line with its resolution and names the streams relative to itself
        val embed = LinkPlay("https://vidlox.me/e/1001", "[CN][Vidlox]", isEmbed = true)
        val links = collect(2) { Providers.resolve(context, embed, it) }
        assertEquals(listOf(720, 480), links.map { it.quality })
        assertEquals(server.url("vidlox") + "/hls/1001/720.m3u8", links.first().linkOriginal)
    }

    @Test
    fun hostsAreKeyedByTheirNameWithoutDomain() {
        assertEquals("dood", Providers.hostOf("https://dood.so/e/abc?x=1"))
        assertEquals("voe", Providers.hostOf("https://voe.sx/e/abc"))
        assertEquals("filelions", Providers.hostOf("https://www.filelions.to/v/abc"))
    }

    @Test
    fun eachOfAMuvixPagesSourcesTakesItsSubtitleFile() {
        // The parser's own setting is written here explicitly before the page is parsed.
        AppConfig.setString("muvix", server.url("muvix"))
        val received = ArrayList<LinkPlay>()
        Muvix.parseVideos("https://muvix.us/e/1", "[MV]", object : LinkPlayListener {
            override fun onLinksLoaded(list: List<LinkPlay>) { received.addAll(list) }
        })
        // waitFor idles the looper and fails after 15 seconds; single() then also checks that
        // exactly one source came back.
        waitFor("Muvix's links") { received.isNotEmpty() }
        // the page's config is one line, the sources' addresses before the subtitle's
        assertEquals("${server.url("opensubtitles")}/download/1.srt", received.single().subtitle)
    }

    @Test
    fun theAccessCookieAGdriveplayerPageSetsReplacesTheStoredOne() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://gdriveplayer.co", "access=old")
        cookies.setCookie("https://gdriveplayer.co", "session=abc")
        Gdriveplayer.buildLinks("<script>document.cookie = \"access=new; path=/\";</script>", "https://gdriveplayer.co/embed", "", "[GD]")
        // The cookies are split on "; " and compared as a set, so their order does not matter; the
        // old access value must be gone while the session cookie stays.
        assertEquals(setOf("session=abc", "access=new"), cookies.getCookie("https://gdriveplayer.co").split("; ").toSet())
    }

    companion object {
        private val server by lazy { StandInServer().start() }
    }
}
