package unnamed

import android.content.Context

/**
 * Each call goes to DownloadPathHelper; nothing is cached here.
 */
object StoragePaths {
    /** The folder downloads are saved to. */
    fun getPath(context: Context): String = DownloadPathHelper.getDownloadPath(context)
}
