/*
 * Dialog action that opens this app's system details settings page and leaves the dialog as it is.
 * If no activity can handle that settings screen, the ActivityNotFoundException is swallowed.
 */
package xyz.dalmeno.gomovies.view.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.afollestad.materialdialogs.MaterialDialog

internal class OpenAppSettingsAction(private val activity: MainActivity) :
    (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package-scheme URI selects this app's own details page.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }
}
