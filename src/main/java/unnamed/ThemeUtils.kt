package unnamed

import android.content.Context
import android.util.TypedValue

object ThemeUtils {
    /** The colour the context's theme gives the attribute [attr]. */
    fun resolveColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        // true follows references, so value.data holds the colour rather than a resource id.
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
