/*
 * Routes download permission events to a weakly held activity: a request asks for the required
 * permissions with request code 1, and a grant starts the download of the stored link.
 */
package unnamed

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.view.DownloaderActivity

class DownloadPermissionCallback(target: DownloaderActivity,
                                 private val linkPlay: LinkPlay) : DownloadCallback {

  private val activityRef = WeakReference(target)

  override fun onRequestPermission() {
    // Once the activity has been collected, both callbacks do nothing.
    val activity = activityRef.get() ?: return
    ActivityCompat.requestPermissions(
        activity,
        PlaybackHelper.requiredPermissions(),
        1)
  }

  override fun onPermissionGranted() {
    activityRef.get()?.startDownload(linkPlay)
  }
}
