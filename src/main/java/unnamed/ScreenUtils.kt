package unnamed

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Looks the dimension up by name among the platform's own resources; without such a resource the
 * bar's size is 0.
 */
object ScreenUtils {
    fun getStatusBarHeight(context: Context) = systemDimension(context, "status_bar_height")

    fun getNavigationBarHeight(context: Context) = systemDimension(context, "navigation_bar_height")

    /** True when the device shows an on-screen navigation bar. */
    fun hasNavigationBar(context: Context): Boolean {
        // A missing resource gives id 0, so the flag reads false instead of throwing.
        val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && context.resources.getBoolean(id)
    }

    /** The full width of the display in pixels, system bars included. */
    fun getScreenWidth(context: Context) = realMetrics(context).widthPixels

    /** The full height of the display in pixels, system bars included. */
    fun getScreenHeight(context: Context) = realMetrics(context).heightPixels

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @Suppress("DEPRECATION")
    private fun realMetrics(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics
    }
}
