package unnamed

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.preference.PreferenceManager
import java.io.File
import xyz.dalmeno.gomovies.downloadmanager.wrapper.Downloader

/**
 * The system download manager: saves [startDownload]'s file as <download folder>/<folder>/<name>,
 * with the folder as the download's title and the file name as its description, which is how the
 * downloads list finds the file again. The settings' Wi-Fi-only and charging switches apply.
 */
class DefaultDownloader(context: Context) : Downloader(context) {

    override fun startDownload(url: String, folder: String, name: String, headers: Map<String, String>) {
        val directory = File(DownloadPathHelper.getDownloadPath(context), folder)
        // The destination folder must exist before the download is enqueued. mkdirs returns false
        // when it already exists, and that is fine.
        directory.mkdirs()
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(folder)
            .setDescription(name)
            .setDestinationUri(Uri.fromFile(File(directory, name)))
            .setAllowedOverMetered(!settings.getBoolean("only_download_over_wifi", false))
        // setRequiresCharging exists from Android 7 (N). Below that the charging switch has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(settings.getBoolean("require_charging_when_download", false))
        }
        for ((key, value) in headers) {
            request.addRequestHeader(key, value)
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }
}
