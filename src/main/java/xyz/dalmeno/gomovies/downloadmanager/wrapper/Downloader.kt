/*
 * Base class for download providers. download is the entry point: on mobile data it asks for
 * confirmation before calling the subclass's startDownload, otherwise it starts immediately.
 * isAvailable and promptInstall default to available and do nothing, so providers that depend on
 * an external app override them.
 */
package xyz.dalmeno.gomovies.downloadmanager.wrapper

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.NetworkUtils
import xyz.gl.topflix.R

abstract class Downloader(val context: Context) {
    fun download(url: String, folder: String, name: String, headers: Map<String, String>) {
        if (isOnMobileData()) {
            // Confirming starts the download and then dismisses the dialog. Cancel only dismisses
            // it, so nothing is downloaded.
            notifyUseMobileData {
                startDownload(url, folder, name, headers)
                it.dismiss()
            }
        } else {
            startDownload(url, folder, name, headers)
        }
    }

    open fun isAvailable(): Boolean = true
    open fun promptInstall() {}

    abstract fun startDownload(url: String, folder: String, name: String,
                               headers: Map<String, String>)

    /**
     * The callback receives the dialog and is responsible for dismissing it.
     */
    fun notifyUseMobileData(clickDownload: (MaterialDialog) -> Unit) {
        MaterialDialog(context).apply {
            title(R.string.title_dialog_alert_use_mobile_data)
            message(R.string.message_dialog_alert_use_mobile_data)
            positiveButton(R.string.download) { clickDownload(it) }
            negativeButton(R.string.cancel) { it.dismiss() }
            show()
        }
    }

    fun isOnMobileData(): Boolean = NetworkUtils.isOnMobileData(context)
}
