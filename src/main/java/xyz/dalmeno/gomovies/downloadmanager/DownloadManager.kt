/*
 * Downloads an episode's video, and its subtitle when one is given, into a per-title folder under
 * the app's download path, handing the transfer to a Downloader from DownloaderFactory. A
 * companion dialog lets the user choose which DownloadProvider the shared `downloader` setting
 * holds. downloadEpisode runs in order: it checks that storage is mounted, builds the folder and
 * file names, and stops if the file already exists. If the provider is not available it asks the
 * user to install it. Otherwise it may show an ad, starts the downloads and logs an analytics
 * event.
 */
package xyz.dalmeno.gomovies.downloadmanager

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import unnamed.AdManager
import unnamed.Anime
import unnamed.DownloadPathHelper
import unnamed.DownloaderFactory
import unnamed.Episode
import unnamed.Logger
import unnamed.checked
import unnamed.downloader
import unnamed.isMatch
import unnamed.isVip
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.downloadmanager.wrapper.Downloader
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

class DownloadManager(val context: Context) {
    /**
     * Created once, on first access. mkdir makes only the last directory level and its result is
     * ignored.
     */
    val folderDownloaded by lazy {
        return@lazy File(DownloadPathHelper.getDownloadPath(context)).apply {
            mkdir()
        }
    }

    companion object {
        fun showChooseProviderDialog(context: Context, onChangeDownloader: () -> Unit) {
            val current = downloader
            val items = DownloadProvider.values()
            // currentIndex is -1 when the current setting matches no enum entry.
            val currentIndex = items.indexOf(current)
            val itemStrings = items.map { it.toString() }
            MaterialDialog(context).apply {
                title(R.string.title_dialog_choose_downloader)
                // With waitForPositiveButton false, the setting changes and onChangeDownloader
                // runs as soon as an item is tapped.
                listItemsSingleChoice(
                        items = itemStrings,
                        initialSelection = currentIndex,
                        waitForPositiveButton = false
                ) { _, index, _ -> downloader = items[index]; onChangeDownloader();
                }
            }.show()
        }
    }

    fun downloadEpisode(linkPlay: LinkPlay, anime: Anime, episode: Episode,
                        headers: Map<String, String>) {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Toast.makeText(context, R.string.error_external_not_mounted, Toast.LENGTH_SHORT).show()
            return
        }
        Logger.log("DownloadManager", "START")
        // remove some special characters from the folder name
        var folderName = anime.title.replace(Regex("[?_!:\\-]"), "").trim()
        val targetFolder = File(folderDownloaded, folderName).apply {
            if (!exists()) {
                mkdirs()
            }
        }
        // This local shadows the imported `downloader` setting for the rest of the method.
        val downloader = DownloaderFactory.createDownloader(context)
        // Matches "mkv" anywhere in the URL, query string included. Every other link is named mp4.
        val ext = if (linkPlay.resolvedLink.contains("mkv")) "mkv" else "mp4"
        // Episode "Ep1", quality "720p" and label "HD" give "Ep1_720p_HD.mp4".
        val videoName = "${episode.name}_${linkPlay.quality}_${linkPlay.label}.$ext"
        val videoFile = File(targetFolder, videoName)
        // Only targetFolder is checked. The downloader receives just folderName and videoName, so
        // where the file is actually written depends on the Downloader implementation.
        if (videoFile.exists()) {
            MaterialDialog(context).apply {
                message(R.string.alert_file_exists)
                positiveButton(R.string.ok)
            }.show()
            return
        }
        if (!downloader.isAvailable()) {
            downloader.promptInstall()
        } else {
            Logger.log("DownloadManager", "DOWNLOAD")
            if (AppConfig.isShowAdWhenDownload && !isVip && checked && isMatch) {
                AdManager.get(context).showAd()
            }
            downloader.download(linkPlay.resolvedLink, folderName, videoName, headers)
            // A subtitle is fetched only when its link is non-empty and contains "srt" or "vtt".
            // If both appear, srt wins.
            if (linkPlay.subtitle.isNotEmpty() &&
                Regex("srt|vtt").containsMatchIn(linkPlay.subtitle)
            ) {
                val extSub = if (linkPlay.subtitle.contains("srt")) "srt" else "vtt"
                val subName = "${episode.name}_${linkPlay.quality}_${linkPlay.label}.$extSub"
                downloader.download(linkPlay.subtitle, folderName, subName, headers)
            }
            // Logged once the downloads are requested, even if a mobile-data dialog is still
            // waiting for the user.
            logDownloadEvent()
            Logger.log("DownloadManager", "END")
        }
    }

    fun logDownloadEvent() {
        FirebaseAnalytics.getInstance(context).logEvent("Download", Bundle.EMPTY)
    }
}
