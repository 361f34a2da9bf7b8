/*
 * Checks, for two titles, that the detail screen's single video row starts TrailerActivity with
 * that video's YouTube link, and that the trailer screen's player shows the video id. Each pass
 * searches the film database through Loader and opens DetailAnimeActivity on the found title. It
 * then waits for the video list to get an adapter, lays the list out so its row exists, clicks the
 * row and builds TrailerActivity from the intent Robolectric recorded. setUp must run before each
 * test so that PreferenceStore holds the server's settings and both gate flags.
 */
package xyz.dalmeno.gomovies.view

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class TrailerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
        // Copies each of the server's settings into the emptied store. The first read of server
        // starts it, once for the whole class, through the lazy companion property.
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
    }

    @Test
    fun aVideoOfTheDetailOpensTheTrailerScreenWhosePlayerTakesItsVideo() {
        for ((title, video) in listOf("Harbor Lights" to "hl_trailer1", "Quiet Valley" to "qvSeason1Tr")) {
            // Both single() calls fail unless the search returns exactly one non-null title, so
            // each searched title must match one entry only.
            val found = Loader.createLoader(context, AnimeSource.THEMOVIEDB).search(title, "", 0, "")!!.single()!!
            val detail = Robolectric.buildActivity(
                DetailAnimeActivity::class.java, Intent(context, DetailAnimeActivity::class.java).putExtra("anime", found)
            ).setup().get()
            val videos = detail.findViewById<RecyclerView>(R.id.videosView)
            // Polls for up to 15 s, idling the main looper between 20 ms sleeps, until the video
            // list has an adapter. The loop ends at the deadline without failing, so a late answer
            // shows up as the childCount assertion failing instead.
            val end = System.currentTimeMillis() + 15_000
            while (videos.adapter == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Robolectric does not draw the window here, so the list is measured exactly at
            // 2000×2000 px and laid out by hand. Without this RecyclerView binds no children and
            // childCount stays 0.
            val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
            videos.measure(size, size)
            videos.layout(0, 0, 2000, 2000)
            assertEquals(1, videos.childCount)
            videos.getChildAt(0).findViewById<View>(xyz.dalmeno.gomovies.R.id.root).performClick()

            val started = shadowOf(context).nextStartedActivity
            assertEquals(TrailerActivity::class.java.name, started.component!!.className)
            // The link is YouTube's watch address with the video id as its v parameter, for
            // example hl_trailer1 for Harbor Lights.
            assertEquals("https://www.youtube.com/watch?v=$video", started.getStringExtra("link_youtube"))
            // the trailer screen puts the YouTube player in its content, which loads the link's video
            val trailer = Robolectric.buildActivity(TrailerActivity::class.java, started).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val player = trailer.supportFragmentManager.fragments.single() as YouTubePlayerSupportFragment
            // The player fragment's view is read as a TextView holding the loaded video id, so
            // this compares ids, not links.
            assertEquals(video, (player.requireView() as TextView).text.toString())
        }
    }

    companion object {
        private val server by lazy { StandInServer().start() }
    }
}
