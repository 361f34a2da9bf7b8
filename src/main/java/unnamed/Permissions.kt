package unnamed

import android.Manifest
import android.os.Build

/**
 * The permissions needed to save downloads: storage writing before Android 10; from Android 10 on
 * the Downloads folder needs none.
 */
object Permissions {
    /**
     * Empty from Android 10 (Q) on, so every check of these then passes.
     */
    fun required(): Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf()
}
