package unnamed

import android.app.Activity

/**
 * isDestroyed is checked as well, since an activity can be destroyed without finishing.
 */
object ActivityUtils {
    /** True while the activity is neither finishing nor destroyed. */
    fun isActive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed
}
