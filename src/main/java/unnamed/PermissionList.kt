package unnamed

import android.Manifest

/** The permissions the main screen asks for: posting notifications. */
object PermissionList {
    /**
     * One permission. NotificationPermission goes straight on only when it is granted.
     */
    fun permissions() = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
}
