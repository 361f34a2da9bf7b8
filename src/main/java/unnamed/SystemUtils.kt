package unnamed

import android.app.Activity
import android.os.Build

object SystemUtils {
    /**
     * Compare with Build.VERSION_CODES before calling newer platform APIs.
     */
    fun apiLevel() = Build.VERSION.SDK_INT

    /** True while the activity is neither finishing nor destroyed. */
    fun isActivityAlive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed
}
