/*
 * Dialog action that forwards each invocation, with the same dialog, to the wrapped click
 * callback.
 */
package xyz.dalmeno.gomovies.view.home

import com.afollestad.materialdialogs.MaterialDialog

internal class AskPermissionClickAction(private val click: (MaterialDialog) -> Unit) :
    (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        click(dialog)
    }
}
