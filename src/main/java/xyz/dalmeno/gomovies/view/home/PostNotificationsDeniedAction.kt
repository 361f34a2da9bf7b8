/*
 * Dialog action for a denied notification permission that asks for it again through
 * NotificationPermission and ignores the dialog.
 */
package xyz.dalmeno.gomovies.view.home

import com.afollestad.materialdialogs.MaterialDialog

import unnamed.NotificationPermission

internal class PostNotificationsDeniedAction(private val activity: MainActivity) :
    (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        NotificationPermission.requestPermission(activity)
    }
}
