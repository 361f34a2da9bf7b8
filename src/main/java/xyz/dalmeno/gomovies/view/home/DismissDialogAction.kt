/*
 * Dialog button action that dismisses whichever dialog it is given.
 */
package xyz.dalmeno.gomovies.view.home

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialogAction : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
