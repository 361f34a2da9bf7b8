/*
 * Resolves the download folder from the stored "download_path" setting, falling back to
 * Downloads/GoTV.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File

/** The download folder: Downloads/GoTV unless another folder has been chosen. */
object DownloadPathHelper {
    fun getDefaultPath(context: Context): String =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GoTV").absolutePath

    /**
     * The default path is worked out on every call, even when a saved path is used.
     */
    fun getDownloadPath(context: Context): String = PreferenceStore["download_path", getDefaultPath(context)]

    /**
     * The context is not used here; only the preference is written.
     */
    fun setDownloadPath(context: Context, path: String) = PreferenceStore.set("download_path", path)
}
