/*
 * Chooses how to ask for the notification permissions on the main screen. If they are already
 * granted, the granted callback runs. If a rationale is needed, the activity gets a request so it
 * can explain first. Otherwise the system prompt is requested directly.
 */
package unnamed

import androidx.core.app.ActivityCompat
import xyz.dalmeno.gomovies.view.home.MainActivity

/** Asks for the notification permission (PermissionList.permissions()) for the main screen. */
object NotificationPermission {
    fun requestPermission(target: MainActivity) {
        val permissions = PermissionList.permissions()
        if (PermissionHelper.hasPermissions(target, permissions)) {
            target.onPostNotificationsGranted()
        } else if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(target, it) }) {
            target.onPermissionRequest(MainActivityPermissionRequest(target))
        } else {
            MainActivityPermissionRequest(target).requestPermissions()
        }
    }
}
