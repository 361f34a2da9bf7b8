/*
 * Checks the download broadcast receivers. A completion broadcast for a download that
 * DefaultDownloader enqueued gets the app's own notification, while one for an unknown id gets
 * none. A click on the system's download notification opens the downloads list. broadcast idles
 * the main looper, so the registered receivers have run before the assertions.
 */
package xyz.dalmeno.gomovies.receiver

import io.paperdb.Paper
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.DefaultDownloader
import xyz.dalmeno.gomovies.view.home.MainActivity

@RunWith(RobolectricTestRunner::class)
class DownloadReceiversTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)

    @Before
    fun noSettings() {
        // Clears the Paper store before each test.
        Paper.book().destroy()
    }

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFinishedDownloadIsAnnouncedAndItsNotificationOpensTheApp() {
        DefaultDownloader(context).startDownload("http://files.example/1001.mp4", "Harbor Lights", "_720_[CN][Mixdrop].mp4", emptyMap())
        // The query is expected to hold only this request, so its first row gives the id that the
        // broadcast carries.
        val id = context.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
            .use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        broadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        // The notification is posted under the download id cast to Int.
        val notification = shadowOf(notifications).getNotification(id.toInt())
        assertEquals("download_channel", notification.channelId)
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
        // The big text joins the download's title and file name with " - ".
        assertEquals("Harbor Lights - _720_[CN][Mixdrop].mp4", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun anUnknownDownloadIsNotAnnouncedAndTappingTheSystemsNotificationOpensItsDownloadsList() {
        // 42 was never enqueued, so nothing is announced.
        broadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L))
        assertEquals(0, shadowOf(notifications).size())

        broadcast(Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED))
        val opened = shadowOf(context).nextStartedActivity
        assertEquals("android.intent.action.VIEW_DOWNLOADS", opened.action)
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a receiver's
        // non-activity context.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
