/*
 * Asks a SettingsFragment for every permission in Permissions.required() with request code 3,
 * holding the fragment only through a weak reference.
 */
package unnamed

import java.lang.ref.WeakReference
import xyz.dalmeno.gomovies.view.home.SettingsFragment

class PermissionRequester(target: SettingsFragment) : PermissionCallback {
    private val fragmentRef = WeakReference(target)
    override fun requestPermissions() {
        // Once the fragment has been collected, the request is skipped.
        val fragment = fragmentRef.get() ?: return
        val allRequiredPermissions = Permissions.required()
        fragment.requestPermissions(allRequiredPermissions, 3)
    }
}
