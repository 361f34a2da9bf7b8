package unnamed

import android.app.Activity

/**
 * Same test as ActivityUtils.isActive; keep the two in step.
 */
object AdsUtils {
    /** An ad may be shown over the activity only while it is neither finishing nor destroyed. */
    fun isActivityReady(activity: Activity) = !activity.isFinishing && !activity.isDestroyed
}
