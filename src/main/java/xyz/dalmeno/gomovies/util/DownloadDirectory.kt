package xyz.dalmeno.gomovies.util

import android.content.Context
import unnamed.DownloadPathHelper

/**
 * One path for every caller; the folder itself comes from DownloadPathHelper.
 */
object DownloadDirectory {
    /** The folder downloads are saved to; each title has its own sub-folder there. */
    fun getPath(context: Context): String = DownloadPathHelper.getDownloadPath(context)
}
