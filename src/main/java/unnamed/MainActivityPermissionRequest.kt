/*
 * Requests the permissions from PermissionList for a MainActivity held only weakly. Once the
 * activity has been collected, requestPermissions does nothing.
 */
package unnamed

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import xyz.dalmeno.gomovies.view.home.MainActivity

class MainActivityPermissionRequest(target: MainActivity) : PermissionRequestAction {
    private val targetRef: WeakReference<MainActivity> = WeakReference(target)
    override fun requestPermissions() {
        val activity = targetRef.get() ?: return
        // The answer reaches the activity's permission callback with request code 2.
        ActivityCompat.requestPermissions(
            activity,
            PermissionList.permissions(),
            2
        )
    }

}
