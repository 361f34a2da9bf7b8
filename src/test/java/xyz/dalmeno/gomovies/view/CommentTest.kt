/*
 * Checks that CommentActivity, started with an Anime in its "anime" extra, loads a comments page
 * into its WebView only when the title has an id. Each test first wipes the Paper store and writes
 * the server's settings into PreferenceStore. A title is then found through a loader search and
 * handed to comments(). The test idles the main looper in a polling loop until the WebView shadow
 * records a loadDataWithBaseURL call or a deadline passes.
 */
package xyz.dalmeno.gomovies.view

import io.paperdb.Paper
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class CommentTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheAppAtTheStandIn() {
        // The Paper store is destroyed before the settings are written, so no setting from an
        // earlier test survives. Every key of server.settings is then written, so the loader and
        // the activity reach the server.
        Paper.book().destroy()
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
    }

    private fun comments(anime: Anime): CommentActivity {
        val intent = Intent(context, CommentActivity::class.java).putExtra("anime", anime)
        // setup() drives the activity through create, start and resume, so whatever it starts
        // there is under way when this returns.
        return Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
    }

    @Test
    fun aTitlesCommentPageIsKeyedOnItsId() {
        val title = Loader.createLoader(context, AnimeSource.THEMOVIEDB).search("Harbor Lights", "", 0, "")!!.single()!!
        val screen = comments(title)
        val webView = shadowOf(screen.findViewById<WebView>(R.id.webview))
        // The page may arrive after setup returns, so the loop alternates idling the main looper
        // with 20 ms sleeps for up to 10 s. If nothing loads by then, the !! below fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (webView.lastLoadDataWithBaseURL == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val page = webView.lastLoadDataWithBaseURL!!
        assertEquals("https://comments.example", page.baseUrl)
        // The page must hold the comments address built from the hash code of the id "1001", and
        // no "{id}" may be left unreplaced.
        assertTrue(page.data.contains("http://comments.example/${"1001".hashCode()}"))
        assertFalse(page.data.contains("{id}"))
        assertEquals("Harbor Lights", screen.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun aTitleWithoutAnIdLoadsNoPage() {
        val screen = comments(Anime("", "Unknown", "", true, ""))
        // There is no load to wait for here, so the looper is idled ten times, about 200 ms in
        // all, before checking that no page was loaded.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL)
    }

    companion object {
        private val server by lazy { StandInServer().start() }
    }
}
