/*
 * Checks MainActivity's settings tab: the display mode choice, the download provider choice, the
 * privacy page, the sign-in and Drive sync rows when sign-in is cancelled, and the dialog after
 * storage is denied. openSettings builds the activity without making it visible. It keeps the
 * controller in opened so the After method can tear it down, and it clears the recorded starts and
 * services so each test sees only its own. Dialogs are read as the latest MaterialDialog after
 * idling, and list dialogs are tapped through laid-out rows. Activities started for a result run
 * through resultOf and are answered with receiveResult. AppCompat's night mode is process-wide, so
 * Before and After reset it.
 */
package xyz.dalmeno.gomovies.view.home

import io.paperdb.Paper
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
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
import unnamed.PreferenceStore
import unnamed.getDownloader
import unnamed.getEmailSyncGoogleDrive
import unnamed.getUiMode
import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.view.GoogleLoginActivity
import xyz.dalmeno.gomovies.view.PrivacyActivity
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val application = shadowOf(context)

    @Before
    fun anAppWithItsGateOpen() {
        Paper.book().destroy()
        // earlier tests' activities, which Android would have destroyed, would follow a change of
        // the process-wide display mode too
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
    }

    private fun idle() {
        // Five rounds of idling with 20 ms sleeps give work finished off the main thread time to
        // post back. A single idle could return before that work arrives.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private var opened: ActivityController<MainActivity>? = null

    @After
    fun closeTheScreenAndRestoreDayMode() {
        // Pauses, stops and destroys the opened screen, so it does not stay resumed into the next
        // test. It stays null if a test never opened one.
        opened?.pause()?.stop()?.destroy()
        // the display mode is process-wide: back to the app's default for the tests that follow
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** The main screen opened on its settings tab (resumed; its window is not drawn). */
    private fun openSettings(): ActivityController<MainActivity> {
        val intent = Intent(context, MainActivity::class.java).putExtra("start_tab", 4)
        // Creates, starts, post-creates and resumes the activity without visible(), which setup()
        // would add, so the window is never attached.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume()
        opened = main
        idle()
        // Drops what the screen started while opening, so nextStartedActivity and
        // nextStartedService later return only what the test itself caused.
        application.clearNextStartedActivities()
        application.clearStartedServices()
        return main
    }

    private fun settings(main: ActivityController<MainActivity>) =
        main.get().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()

    /**
     * The !! fails the test if no preference has that key. The cast to T is unchecked.
     */
    private fun <T : Preference> pref(main: ActivityController<MainActivity>, key: String): T = settings(main).findPreference(key)!!

    private fun dialog(): MaterialDialog {
        idle()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Taps row [index] of a list dialog. */
    private fun tapItem(dialog: MaterialDialog, index: Int) {
        // Measured with unspecified specs and laid out at 1080×1920, so the dialog's rows are
        // bound before one is clicked.
        val list = dialog.getRecyclerView()
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the activity [intent] names, as Android would for a result; its result code once it finished. */
    private fun resultOf(intent: Intent): Int {
        // Builds the activity named in the intent's component and sets it up. It must finish on
        // its own while idling, or the assertion fails.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        idle()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).resultCode
    }

    /** How light the screen's theme background is: 0 black, 1 white. */
    private fun backgroundLuminance(main: ActivityController<MainActivity>) =
        ColorUtils.calculateLuminance(TypedValue().also { main.get().theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data)

    @Test
    fun theChosenDisplayModeIsStoredAndAppliedToTheRecreatedScreen() {
        val main = openSettings()
        // Day mode is the summary before any choice, matching the MODE_NIGHT_NO the After method
        // sets.
        assertEquals("Day mode", pref<Preference>(main, "ui_mode").summary)
        assertTrue(backgroundLuminance(main) > 0.5)
        pref<Preference>(main, "ui_mode").performClick()
        val choice = dialog()
        // Index 1, the second item, is stored as ui mode 2 and maps to MODE_NIGHT_YES.
        choice.checkItem(1)
        choice.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(2, getUiMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Night mode", pref<Preference>(main, "ui_mode").summary)
        // The night bits are isolated with UI_MODE_NIGHT_MASK, since uiMode also carries type
        // bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // the app's theme follows the mode: the recreated screen is dark
        assertTrue(backgroundLuminance(main) < 0.1)
    }

    @Test
    fun choosingAdmStoresItTurnsOffTheDefaultDownloadersOptionsAndOffersItsInstall() {
        val main = openSettings()
        // With the default downloader, the Wi-Fi option starts enabled.
        assertTrue(pref<Preference>(main, "only_download_over_wifi").isEnabled)
        pref<Preference>(main, "change_download_provider").performClick()
        // Row 1 of the provider list is ADM. Choosing it stores the provider and disables both
        // options of the default downloader.
        tapItem(dialog(), 1)
        assertEquals(DownloadProvider.ADM, getDownloader())
        assertEquals("Advanced download manager (ADM)", pref<Preference>(main, "change_download_provider").summary)
        assertFalse(pref<Preference>(main, "only_download_over_wifi").isEnabled)
        assertFalse(pref<Preference>(main, "require_charging_when_download").isEnabled)
        // ADM is not installed on the device
        assertTrue(texts(dialog().window!!.decorView).contains(context.getString(R.string.message_dialog_install_adm)))
    }

    @Test
    fun thePrivacyLinkOpensThePolicyPageFromTheAppsAssets() {
        val main = openSettings()
        pref<Preference>(main, "privacy").performClick()
        val intent = application.nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        assertEquals("Privacy policy", page.findViewById<Toolbar>(R.id.toolbar).title)
        // The WebView's last loaded URL is the asset path, and the asset must exist and not be
        // empty.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(context.assets.open("privacy_policy.html").use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun withNoGoogleAccountTheSignInAndTheDriveSyncFailAndTheSwitchTurnsBackOff() {
        val main = openSettings()
        assertTrue(pref<Preference>(main, "user_group").isVisible)
        // the account row: FirebaseUI's sign-in comes back cancelled
        pref<Preference>(main, "user_login").performClick()
        // The sign-in was started for a result. resultOf runs that activity and returns its result
        // code, which is handed back to the main screen as Android would.
        val signIn = shadowOf(main.get()).nextStartedActivityForResult
        shadowOf(main.get()).receiveResult(signIn.intent, resultOf(signIn.intent), null)
        // After the cancelled sign-in, the row's title stays Sign in.
        assertEquals("Sign in", pref<Preference>(main, "user_login").title)

        // the Drive sync switch: the Google login screen's sign-in comes back cancelled, and so does it
        val sync = pref<SwitchPreference>(main, "sync_drive")
        sync.performClick()
        val login = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(GoogleLoginActivity::class.java.name, login.intent.component!!.className)
        // GoogleLoginActivity starts its own sign-in for a result, which is run and answered the
        // same way.
        val loginScreen = Robolectric.buildActivity(GoogleLoginActivity::class.java, login.intent).setup().get()
        val googleSignIn = shadowOf(loginScreen).nextStartedActivityForResult
        shadowOf(loginScreen).receiveResult(googleSignIn.intent, resultOf(googleSignIn.intent), null)
        assertTrue(loginScreen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loginScreen).resultCode)
        // The login screen's cancelled code is passed back to the main screen, which must turn the
        // switch off.
        shadowOf(main.get()).receiveResult(login.intent, shadowOf(loginScreen).resultCode, null)

        assertFalse(sync.isChecked)
        // After the cancelled login no email is stored, and no sync service was started.
        assertEquals("", getEmailSyncGoogleDrive())
        assertNull(application.nextStartedService)
    }

    @Test
    fun storageDeniedForGoodOffersThisAppsSettingsPage() {
        val main = openSettings()
        // Android's answer to the storage request: denied, and no rationale left to show
        settings(main).onRequestPermissionsResult(3, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The positive button of the dialog that follows starts the app-details settings screen,
        // addressed by a package URI of this app's package name.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val intent = application.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", context.packageName, null), intent.data)
    }

    companion object {
        /**
         * Started on first use and shared by every test of the class.
         */
        private val server by lazy { StandInServer().start() }
    }
}
