/*
 * Downloader that passes links to the external ADM app through an explicit intent, and offers a
 * store page when the app is missing. isInstalled asks PackageManager for the app's package.
 * startDownload checks this again at launch time and shows the install dialog when the check
 * fails. openMarket tries the market: scheme first and falls back to the web store page.
 */
package xyz.dalmeno.gomovies.downloadmanager.wrapper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.StoragePaths
import xyz.gl.topflix.R

class ADM(context: Context) : Downloader(context) {
    override fun isAvailable(): Boolean = isInstalled()

    override fun startDownload(url: String, folder: String, name: String,
                               headers: Map<String, String>) {
        if (isInstalled()) {
            Intent(Intent.ACTION_VIEW).apply {
                // Targets ADM's editor activity directly. The headers argument is not forwarded to
                // the app.
                setClassName("com.dv.adm", "com.dv.adm.AEditor")
                data = Uri.parse(url)
                // For example, "ReZero" and "Ep1_720p_HD.mp4" give the title
                // "ReZero_Ep1_720p_HD.mp4".
                putExtra("title", folder + "_" + name)
                putExtra("path", StoragePaths.getPath(context))
                context.startActivity(this)
            }
        } else {
            showInstallDialog()
        }
    }

    override fun promptInstall() {
        showInstallDialog()
    }

    fun isInstalled(): Boolean {
        val mPackageManager = context.packageManager
        var mAppInstalled = false
        try {
            // Throws NameNotFoundException when the package is absent, which leaves the result
            // false.
            mPackageManager.getApplicationInfo("com.dv.adm", 0)
            mAppInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return mAppInstalled
    }

    fun openMarket() {
        try {
            val uri = Uri.parse("market://details?id=com.dv.adm")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (anfe: ActivityNotFoundException) {
            val url = "https://play.google.com/store/apps/details?id=com.dv.adm"
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    fun showInstallDialog() {
        MaterialDialog(context).apply {
            title(R.string.title_dialog_error_adm)
            message(R.string.message_dialog_install_adm)
            positiveButton(R.string.install) { openMarket();it.dismiss() }
            negativeButton(R.string.cancel) { it.dismiss() }
            show()
        }
    }
}
