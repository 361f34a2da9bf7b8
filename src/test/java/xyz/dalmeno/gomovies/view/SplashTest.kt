/*
 * Tests Splash's startup decisions: the screen it opens next, the gate flags read by getChecked
 * and isMatch, the update dialog and the splash ad. Before each test the store is reset to an app
 * that has run before. It is pointed at the server, with version checks off and every IP-location
 * address set to a closed port. Tests then change the default time zone and locale, which @After
 * restores. startSplash builds the activity and polls the application shadow for the next started
 * intent, returning null if none comes in time.
 */
package xyz.dalmeno.gomovies.view

import io.paperdb.Paper
import android.content.Intent
import android.os.Looper
import java.util.Locale
import java.util.TimeZone
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import standin.StandInServer
import unnamed.PreferenceStore
import unnamed.getChecked
import unnamed.isMatch
import xyz.dalmeno.gomovies.view.home.MainActivity

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    @Before
    fun anAppThatHasRunBefore() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
        // its stored data migrated and its bundled config imported
        PreferenceStore.set("cache_version", 12)
        PreferenceStore.set("initial_local", true)
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("check_version", false)
        // no IP-location service answers: every lookup fails at once
        listOf("ipapi", "myip", "ipwho").forEach { PreferenceStore.set(it, "http://127.0.0.1:1") }
    }

    @After
    fun restoreTheDevice() {
        TimeZone.setDefault(zone)
        // The default TimeZone and Locale are JVM-wide, so without this they would carry into
        // later tests in the same process.
        Locale.setDefault(locale)
    }

    private fun device(zone: String, language: String) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        // Locale(language) builds a locale with a language and no country.
        Locale.setDefault(Locale(language))
    }

    /** Starts Splash and waits until it starts another screen; that screen's intent, or null. */
    private fun startSplash(waitMillis: Long = 20_000): Intent? {
        Robolectric.buildActivity(Splash::class.java).setup()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + waitMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so each start is returned once
            // only.
            application.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun offlineInAnAsianTimeZoneWithASupportedLanguageTheGateOpensAndMainShows() {
        device("Asia/Ho_Chi_Minh", "vi")
        assertEquals(MainActivity::class.java.name, startSplash()!!.component!!.className)
        assertTrue(getChecked())
        // With no IP lookup answering, the Asian time zone with Vietnamese opens the gate and sets
        // both flags.
        assertTrue(isMatch())
    }

    @Test
    fun offlineElsewhereTheGateStaysClosed() {
        device("Europe/Berlin", "en")
        assertEquals(MainActivity::class.java.name, startSplash()!!.component!!.className)
        assertTrue(getChecked())
        // In Berlin with English the check still completes, but the gate stays closed.
        assertFalse(isMatch())
    }

    @Test
    fun aCountryOfTheListOpensTheGateWhateverTheTimeZone() {
        device("Europe/Berlin", "de")
        // the IP-location service places this machine in VN, one of the listed countries
        PreferenceStore.set("ipapi", server.url("ipapi"))
        assertEquals(MainActivity::class.java.name, startSplash()!!.component!!.className)
        assertTrue(isMatch())
        // The country from the lookup is stored under "country".
        assertEquals("VN", PreferenceStore["country", ""])
    }

    @Test
    fun aNewerVersionAsksToUpdateAndLaterGoesOn() {
        device("Asia/Ho_Chi_Minh", "en")
        PreferenceStore.set("current_version", 13)
        // With "current_version" at 13, Splash shows a dialog instead of moving on, so no start is
        // expected within 3 s.
        assertNull(startSplash(3_000))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        // not forced: "later" goes on to the main screen
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        // startSplashResult polls the same way as startSplash without building another Splash, so
        // it sees the start caused by the dialog's button.
        assertEquals(MainActivity::class.java.name, startSplashResult()!!.component!!.className)
    }

    @Test
    fun theSplashAdIsSkippedOnTheFirstOpenAndAFailedAdGoesOn() {
        device("Asia/Ho_Chi_Minh", "en")
        PreferenceStore.set("show_ad_splash", true)
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
        assertEquals(MainActivity::class.java.name, startSplash()!!.component!!.className)
        // The first open moves on without the ad and sets "first_time_open_app" to false.
        assertFalse(PreferenceStore["first_time_open_app", true])
        // the next open tries the ad, which never loads, and goes on at once
        assertEquals(MainActivity::class.java.name, startSplash(2_000)!!.component!!.className)
    }

    /**
     * The same polling loop as startSplash, with a 10 s limit and no new activity.
     */
    private fun startSplashResult(): Intent? {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            application.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    companion object {
        /**
         * Started once on first use and shared by every test in the class.
         */
        private val server by lazy { StandInServer().start() }
    }
}
