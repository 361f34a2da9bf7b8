/*
 * Tests the app's download manager against Robolectric's shadow of the system download queue. Each
 * test gets a fresh activity, wiped settings, mounted storage and a Wi-Fi connection, then calls
 * downloadEpisode and checks what was queued and which dialog or toast appeared. Queued requests
 * are read back by position through a query cursor, and dialog text is gathered from the latest
 * dialog after the looper runs. The cases cover file naming and placement, duplicate refusal, the
 * mobile-data prompt, missing storage and a missing external downloader.
 */
package xyz.dalmeno.gomovies.downloadmanager

import io.paperdb.Paper
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import unnamed.Anime
import unnamed.Episode
import unnamed.setDownloader
import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    /**
     * Built as a field, so JUnit's new instance per test gives each test its own activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val downloads = activity.getSystemService(android.app.DownloadManager::class.java)
    private val series = Anime("77", "Re:Zero - Starting?", "", false, "8.1")
    private val episode = Episode("77-1-1", "Ep 1", 1, 1)

    @Before
    fun aDeviceOnWifiWithItsStorageMounted() {
        Paper.book().destroy()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun network(transport: Int) {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Replaces the active network's capabilities, so the manager sees only the given
        // transport, always with internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Counts every request enqueued in the test, including those from earlier calls.
     */
    private fun queued() = shadowOf(downloads).requestCount

    /** The [index]th queued download's request. */
    private fun request(index: Int) = shadowOf(shadowOf(downloads).getRequest(
        downloads.query(android.app.DownloadManager.Query()).use { cursor ->
            repeat(index + 1) { cursor.moveToNext() }
            cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID))
        }))

    private fun dialogTexts(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Returns nothing when no dialog was shown or the latest one is dismissed, so an earlier
        // dialog's text never counts.
        return if (dialog.isShowing) texts(dialog.window!!.decorView) else emptyList()
    }

    @Test
    fun theFileIsNamedFromEpisodeQualityAndLabelWithItsSubtitleAndIsNotDownloadedTwice() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("only_download_over_wifi", true).commit()
        val link = LinkPlay("http://files.example/v/77-1-1.mkv?t=1", "S1", 1080, subtitle = "http://files.example/s/77-1-1.srt")
        DownloadManager(activity).downloadEpisode(link, series, episode, mapOf("Cookie" to "session=1"))

        // Two requests: the video and its subtitle.
        assertEquals(2, queued())
        // the title's folder keeps its name without ?, _, !, : and -
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GoTV/ReZero  Starting")
        val video = request(0)
        assertEquals(Uri.parse(link.linkOriginal), video.uri)
        // "mkv" anywhere in the address gives an .mkv file
        assertEquals(Uri.fromFile(File(folder, "Ep 1_1080_S1.mkv")), video.destination)
        assertEquals(listOf("Cookie" to "session=1"), video.requestHeaders.map { it.first to it.second })
        // the settings' Wi-Fi-only switch keeps the download off metered networks
        assertFalse(video.allowedOverMetered)
        // the subtitle follows under the video's name
        assertEquals(Uri.parse(link.subtitle), request(1).uri)
        assertEquals(Uri.fromFile(File(folder, "Ep 1_1080_S1.srt")), request(1).destination)

        // once the file is there, the same download is refused with a message
        File(folder, "Ep 1_1080_S1.mkv").writeText("")
        DownloadManager(activity).downloadEpisode(link, series, episode, emptyMap())
        assertTrue(dialogTexts().contains(activity.getString(R.string.alert_file_exists)))
        // The count is still 2, because the refused call queued neither the video nor the
        // subtitle.
        assertEquals(2, queued())
    }

    @Test
    fun onMobileDataNothingIsQueuedUntilTheUserConfirms() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val link = LinkPlay("http://files.example/v/1001.mp4", "[CN][Mixdrop]")
        DownloadManager(activity).downloadEpisode(link, series, episode, emptyMap())
        assertTrue(dialogTexts().contains(activity.getString(R.string.title_dialog_alert_use_mobile_data)))
        // Nothing is queued while the prompt is showing.
        assertEquals(0, queued())
        // cancel drops it
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(0, queued())

        // A fresh call brings the prompt back for the confirm path.
        DownloadManager(activity).downloadEpisode(link, series, episode, emptyMap())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(1, queued())
        // Only one request is queued, as this link has no subtitle.
        assertEquals(Uri.parse(link.linkOriginal), request(0).uri)
    }

    @Test
    fun withoutStorageOrWithTheChosenAdmMissingNothingIsQueued() {
        val link = LinkPlay("http://files.example/v/1001.mp4", "[CN][Mixdrop]")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        DownloadManager(activity).downloadEpisode(link, series, episode, emptyMap())
        // Missing storage ends with a toast rather than a dialog.
        assertEquals(activity.getString(R.string.error_external_not_mounted), ShadowToast.getTextOfLatestToast())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Storage is mounted again, so only the downloader choice can stop the request now.
        setDownloader(DownloadProvider.ADM)
        DownloadManager(activity).downloadEpisode(link, series, episode, emptyMap())
        // ADM is not installed: the user is asked to install it instead
        assertTrue(dialogTexts().contains(activity.getString(R.string.message_dialog_install_adm)))
        // The count is 0 across both calls, because neither failure reached the system queue.
        assertEquals(0, queued())
    }
}
