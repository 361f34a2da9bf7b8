/*
 * Picks the download backend on each call: DefaultDownloader when getDownloader reports
 * DownloadProvider.DEFAULT, otherwise ADM, both built with the given Context.
 */
package unnamed

import android.content.Context
import xyz.dalmeno.gomovies.downloadmanager.wrapper.ADM
import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.downloadmanager.wrapper.Downloader

object DownloaderFactory {
    fun createDownloader(context: Context): Downloader {
        return if (getDownloader() == DownloadProvider.DEFAULT) {
            DefaultDownloader(context)
        } else {
            ADM(context)
        }
    }
}
