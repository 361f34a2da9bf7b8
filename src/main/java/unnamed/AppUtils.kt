package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.material.appbar.AppBarLayout
import xyz.gl.topflix.R

object AppUtils {
    /**
     * context is unused; the result depends only on isVip().
     */
    fun isPremiumUser(context: Context) = isVip()

    /** How far the activity's app bar (R.id.appBarLayout) can scroll away; 0 without one. */
    fun getScrollRange(activity: Activity): Int =
        activity.findViewById<AppBarLayout>(R.id.appBarLayout)?.totalScrollRange ?: 0
}
