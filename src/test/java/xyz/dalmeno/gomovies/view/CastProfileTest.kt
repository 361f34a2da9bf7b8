/*
 * Follows a film's detail screen to a cast member's profile and checks what the profile shows.
 * profileFrom opens DetailAnimeActivity for a search result and waits until its cast list has an
 * adapter. It then lays out the list so its rows exist, clicks the named member, and builds
 * CastProfileActivity from the intent that click started. waitFor lets the main looper run while
 * loads finish in the background. Data and ids come from the companion's server, whose addresses
 * setUp writes into PreferenceStore along with two flags set to true.
 */
package xyz.dalmeno.gomovies.view

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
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
import unnamed.AnimeAdapter
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class CastProfileTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Each round idles the main looper and sleeps 20 ms of real time, for at most 15 s; the
        // caller asserts on the final check.
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /** Opens the detail of the film [title], and from its cast the profile of [name]. */
    private fun profileFrom(title: String, name: String): CastProfileActivity {
        // The search result is passed to the detail screen as it is, without fetched details.
        val film = Loader.createLoader(context, AnimeSource.THEMOVIEDB).search(title, "", 0, "")!!.single()!!
        val detail = Robolectric.buildActivity(
            DetailAnimeActivity::class.java, Intent(context, DetailAnimeActivity::class.java).putExtra("anime", film)
        ).setup().get()
        val casts = detail.findViewById<RecyclerView>(R.id.castsView)
        assertTrue(waitFor { casts.adapter != null })
        // Measuring and laying out at 2000 px makes the RecyclerView create rows; single fails
        // unless exactly one row has the name.
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        casts.measure(size, size)
        casts.layout(0, 0, 2000, 2000)
        val row = (0 until casts.childCount).map { casts.getChildAt(it) }
            .single { it.findViewById<TextView>(xyz.dalmeno.gomovies.R.id.name).text == name }
        row.findViewById<View>(xyz.dalmeno.gomovies.R.id.root).performClick()
        // The click starts an activity through the context; that same intent builds the profile,
        // so it gets exactly the extras the detail screen passed.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(CastProfileActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(CastProfileActivity::class.java, started).setup().get()
    }

    @Test
    fun aCastMemberOfTheDetailShowsTheirProfileAndFilms() {
        val profile = profileFrom("Harbor Lights", "Tomas Greer")
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        val films = profile.findViewById<RecyclerView>(R.id.moviesView)
        // Waits for both the biography and the film list, which arrive separately.
        assertTrue(waitFor { text(R.id.biographyView).isNotEmpty() && films.adapter != null })
        assertEquals("Tomas Greer", profile.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("Comic actor and writer.", text(R.id.biographyView))
        assertEquals("1979-11-23", text(R.id.birthdayView))
        assertEquals("Toronto, Canada", text(R.id.placeOfBirthView))
        assertEquals("Acting", text(R.id.knownFor))
        // Gender appears as the app's own string for male.
        assertEquals(context.getString(R.string.male), text(R.id.genderView))
        val credits = (films.adapter as AnimeAdapter).currentList
        // Credits are compared in adapter order.
        assertEquals(listOf("Harbor Lights", "Noodle Heist"), credits.map { it.title })

        // once the profile is in, its IMDb page opens from the menu
        val menu = profile.findViewById<Toolbar>(R.id.toolbar).menu
        // The IMDb item turns visible only once the profile has loaded.
        assertTrue(waitFor { menu.findItem(R.id.imdbPage)?.isVisible == true })
        profile.onOptionsItemSelected(menu.findItem(R.id.imdbPage))
        // Selecting the item starts an intent carrying the person's mobile IMDb name page.
        assertEquals(Uri.parse("https://m.imdb.com/name/nm9500502"), shadowOf(context).nextStartedActivity.data)
    }

    @Test
    fun aProfileWithoutBirthDataOrImdbIdLeavesThemEmptyAndOffersNoImdbPage() {
        val profile = profileFrom("Orbit Ten", "Ada Lin")
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertTrue(waitFor { text(R.id.biographyView).isNotEmpty() })
        // Missing birth data leaves the fields empty rather than showing placeholder text.
        assertEquals("", text(R.id.birthdayView))
        assertEquals("", text(R.id.placeOfBirthView))
        // One more idle lets a pending menu update run before checking that the IMDb item is
        // hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(profile.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.imdbPage).isVisible)
    }

    companion object {
        /**
         * One server per class, started on first use.
         */
        private val server by lazy { StandInServer().start() }
    }
}
