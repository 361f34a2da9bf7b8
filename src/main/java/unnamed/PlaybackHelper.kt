package unnamed

import androidx.core.app.ActivityCompat
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.view.DownloaderActivity

/**
 * Starts the download of a chosen link on the download screen once storage may be written
 * (request code 1); when the permissions are refused, the screen's "need permissions" dialog shows.
 */
object PlaybackHelper {
    /**
     * Only one download waits at a time. A second play() before the result replaces it.
     */
    private var pendingRequest: DownloadCallback? = null

    fun requiredPermissions() = Permissions.required()

    fun play(target: DownloaderActivity, linkPlay: LinkPlay) {
        val permissions = requiredPermissions()
        if (PermissionHelper.hasPermissions(target, permissions)) {
            target.startDownload(linkPlay)
            return
        }
        // Kept because the result arrives later and must start this link's download.
        val request = DownloadPermissionCallback(target, linkPlay)
        pendingRequest = request
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(target, it) }) {
            target.proceedWithPermission(request)
        } else {
            request.onRequestPermission()
        }
    }

    fun handlePermissionResult(target: DownloaderActivity, requestCode: Int, grantResults: IntArray) {
        // Only code 1 is this screen's download request.
        if (requestCode != 1) return
        if (PermissionHelper.verifyPermissions(grantResults)) {
            pendingRequest?.onPermissionGranted()
        } else {
            target.showPermissionDialog()
        }
        // Cleared whether granted or refused, so a later result cannot start it again.
        pendingRequest = null
    }
}
