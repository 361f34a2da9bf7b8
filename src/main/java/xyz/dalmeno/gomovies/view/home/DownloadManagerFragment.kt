/*
 * Lists the system DownloadManager's downloads and refreshes that list every second while the
 * fragment's view exists. onCreate obtains the DownloadManager and sets the status filter on a
 * shared query. onViewCreated attaches the adapter and posts ProgressUpdater, which queries,
 * submits a fresh list and reposts itself; onDestroyView removes the pending run. The
 * write-permission callbacks show a dialog whose positive button either asks again through
 * PermissionHelper or opens this app's system settings page.
 */
package xyz.dalmeno.gomovies.view.home

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.fragment_download_manager.*
import unnamed.DownloadItem
import unnamed.LayoutFragment
import unnamed.PermissionHelper
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.view.adapter.DownloadAdapter
import unnamed.PermissionRequest

class DownloadManagerFragment : LayoutFragment() {
    private lateinit var downloadManager: DownloadManager
    /**
     * One Query object is built here and reused by every refresh.
     */
    private val query = DownloadManager.Query()
    private val adapter = DownloadAdapter()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private val handler = Handler()
    private val progressUpdater = ProgressUpdater()

    // Nothing else is needed once write access is granted.
    fun onStoragePermissionGranted() {
    }

    fun onDeniedWritePermission() {
        // The positive button repeats the write-permission request.
        showDialogAskPermission { dialog ->
            PermissionHelper.requestWritePermission(this)
        }
    }

    fun onNeverAskAgainWritePermission() {
        // The system will no longer show the prompt, so the positive button sends the user to this
        // app's details screen to grant it by hand.
        showDialogAskPermission { dialog ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", requireContext().packageName, null)
            startActivity(intent)
        }
    }

    fun onShowRationaleWritePermission(request: PermissionRequest) {
        // Proceeds straight away without showing any explanation.
        request.proceed()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_download_manager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The status flags are bitwise-or'ed; these five cover every status DownloadManager
        // reports, so in effect no download is filtered out.
        query.setFilterByStatus(
            DownloadManager.STATUS_PENDING or
                    DownloadManager.STATUS_RUNNING or
                    DownloadManager.STATUS_PAUSED or
                    DownloadManager.STATUS_SUCCESSFUL or
                    DownloadManager.STATUS_FAILED
        )

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(context)
        // Starts the refresh loop; the first run happens on a later message, not inside this call.
        handler.post(progressUpdater)


    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestResult(this, requestCode, grantResults)
    }

    override fun onDestroyView() {
        // Stops the loop before the view goes away; a pending run would otherwise touch list and
        // noFile after they are torn down.
        handler.removeCallbacks(progressUpdater)
        super.onDestroyView()
    }

    // Refreshes the download list once a second while the view exists.
    private inner class ProgressUpdater : Runnable {
        override fun run() {
            val downloads = queryDownloads()
            showDownloads(downloads)
            // Reschedules itself 1000 ms later, so the loop continues until removeCallbacks runs.
            handler.postDelayed(this, 1000)
        }
    }

    private fun queryDownloads(): List<DownloadItem> {
        // A new list is built on each call, and an empty one is returned when nothing matches.
        val items = ArrayList<DownloadItem>()

        downloadManager.query(query).also { cursor ->
            while (cursor?.moveToNext() == true) {
                val id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val descriptionIndex =
                    cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)
                val bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // A download without a local file yet gets an empty URI string; title and
                // description are passed as read and may be null.
                val item = DownloadItem(
                    id,
                    cursor.getString(uriIndex) ?: "",
                    cursor.getString(titleIndex),
                    cursor.getString(descriptionIndex),
                    cursor.getLong(bytesSoFarIndex),
                    cursor.getLong(totalIndex),
                    status
                )
                items.add(item)
            }
            // Closed after all rows are read; the safe call skips the close when the query
            // returned null.
            cursor?.close()
        }
        return items
    }

    private fun showDialogAskPermission(click: (MaterialDialog) -> Unit) {
        // Throws if the fragment is not attached to a context.
        MaterialDialog(context!!).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            positiveButton(R.string.positive_allow_permission) { dialog ->
                click(dialog)
            }
            negativeButton(R.string.cancel) { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun showDownloads(items: List<DownloadItem>) {
        adapter.submitList(items)
        // The empty-state view shows only when the query matched no downloads.
        noFile.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}
