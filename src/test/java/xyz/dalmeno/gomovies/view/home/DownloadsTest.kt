/*
 * Checks the downloads screen against Robolectric's DownloadManager. Entries queued through
 * DefaultDownloader must be listed with folder, file name, state and percent, and the list is
 * refreshed each second. A row's menu plays a finished file and removes a download once the
 * removal is confirmed. queue adds a system record and sets its status through the shadow request.
 * openDownloads adds DownloadManagerFragment to a plain AppCompatActivity, and row polls the
 * laid-out list until its texts pass a check. The download path is written to PreferenceStore
 * before each test, so the screen and the file provider URI use it.
 */
package xyz.dalmeno.gomovies.view.home

import io.paperdb.Paper
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import android.os.Environment
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.DefaultDownloader
import unnamed.PreferenceStore
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host activity, which only
     * carries the fragment and supplies system services.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val downloads = activity.getSystemService(DownloadManager::class.java)

    @Before
    fun downloadsGoToTheExternalStoragesDownloadFolder() {
        Paper.book().destroy()
        // where a device's public Downloads folder is (Robolectric keeps its own elsewhere)
        PreferenceStore.set("download_path", File(Environment.getExternalStorageDirectory(), "Download/GoTV").path)
    }

    /** Queues a download as the download screen's default downloader does; its system record. */
    private fun queue(folder: String, name: String, state: Int): Pair<Long, ShadowDownloadManager.ShadowRequest> {
        // The file name is percent-encoded with Uri.encode so that spaces and brackets form a
        // valid URL. The folder and name passed here are what the row shows later.
        DefaultDownloader(activity).startDownload("http://files.example/${Uri.encode(name)}", folder, name, emptyMap())
        // Takes the id of the last row the query returns as the new download's id.
        // generateSequence stops at the first null, which comes once the cursor is exhausted.
        val id = downloads.query(DownloadManager.Query()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)) else null }.last()
        }
        // Sets the status on the shadow request and returns that request, so a test can change
        // totalSize and bytesSoFar later.
        return id to shadowOf(shadowOf(downloads).getRequest(id)).apply { setStatus(state) }
    }

    private fun openDownloads(): View {
        // commitNow attaches the fragment at once. Idling then runs whatever its start posted,
        // before the content view is returned.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadManagerFragment()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(android.R.id.content)
    }

    /** The texts row [index] of the list shows, once they satisfy [expected] or after 5 s. */
    private fun row(screen: View, index: Int, expected: (List<String>) -> Boolean = { it.isNotEmpty() }): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Polls for up to 5 s. On timeout it returns the texts it read last, so the caller's
        // assertion reports what the row really showed.
        val deadline = System.currentTimeMillis() + 5_000
        var texts = emptyList<String>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // measure(0, 0) passes unspecified specs, and the layout at 1080×1920 binds the rows,
            // so findViewHolderForAdapterPosition can find them.
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            // Only visible views count, so a finished row yields 3 texts with no percent and a
            // running row yields 4. An unbound row gives an empty list through orEmpty.
            texts = list.findViewHolderForAdapterPosition(index)?.itemView?.let { row ->
                listOf(R.id.title, R.id.description, R.id.state, R.id.percent).map { row.findViewById<TextView>(it) }
                    .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
            }.orEmpty()
            if (expected(texts)) break
            Thread.sleep(20)
        }
        return texts
    }

    @Test
    fun theSystemsDownloadsAreListedWithTheirStateAndProgressFollowedEachSecond() {
        val screen = openDownloads()
        // With no download queued yet, the empty-state text is visible.
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.noFile).visibility)

        queue("Harbor Lights", "_720_[CN][Mixdrop].mp4", DownloadManager.STATUS_SUCCESSFUL)
        val (_, running) = queue("Quiet Valley", "Ep 1_720_[CN][Mixdrop].mp4", DownloadManager.STATUS_RUNNING)
        // 250 of 1000 bytes shows as 25%, and setting 500 later shows 50%.
        running.totalSize = 1000
        running.bytesSoFar = 250
        // Advancing the main looper by one second runs the screen's periodic refresh, so the new
        // records and progress appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Harbor Lights", "_720_[CN][Mixdrop].mp4", "Completed"), row(screen, 0))
        assertEquals(listOf("Quiet Valley", "Ep 1_720_[CN][Mixdrop].mp4", "Downloading", "25%"), row(screen, 1))
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.noFile).visibility)

        running.bytesSoFar = 500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The check waits for 50% itself, since an earlier poll could still show 25%. last() then
        // takes the percent text.
        assertEquals("50%", row(screen, 1) { it.lastOrNull() == "50%" }.last())
    }

    @Test
    fun aRowsMenuPlaysOnlyAFinishedFileAndRemovesADownloadOnceConfirmed() {
        val (doneId, _) = queue("Harbor Lights", "_720_[CN][Mixdrop].mp4", DownloadManager.STATUS_SUCCESSFUL)
        queue("Quiet Valley", "Ep 1_720_[CN][Mixdrop].mp4", DownloadManager.STATUS_RUNNING).second.totalSize = 1000
        // the system announced the finished one
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, doneId))
        // Idling delivers the completion broadcast, and the app shows exactly one notification for
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(notifications).size())
        val screen = openDownloads()
        // Waits until the second row is bound, so both rows exist before their menus are opened.
        row(screen, 1)
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Clicks a row's menu button and returns the popup menu Robolectric recorded last.
        fun menuOf(index: Int) = list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<ImageButton>(R.id.menu)
            .performClick().let { ShadowPopupMenu.getLatestPopupMenu() }

        // The running download's menu hides play.
        assertFalse(menuOf(1).menu.findItem(R.id.play).isVisible)
        val popup = menuOf(0)
        assertTrue(popup.menu.findItem(R.id.play).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.play))
        // the file is handed to a video player through the app's file provider
        val play = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        // The file sits under downloads/GoTV in the provider path. The space in the folder name
        // becomes %20, and the square brackets in the file name become %5B and %5D.
        assertEquals("content://xyz.gl.topflix.fileProvider/downloads/GoTV/Harbor%20Lights/_720_%5BCN%5D%5BMixdrop%5D.mp4", play.data.toString())
        // The read grant lets the receiving player open the provider URI.
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.remove))
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        // Confirming removes the finished request and clears its notification. The running request
        // remains, so the count is 1.
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        assertNull(shadowOf(downloads).getRequest(doneId))
        assertEquals(1, shadowOf(downloads).requestCount)
        assertEquals(0, shadowOf(notifications).size())
    }
}
