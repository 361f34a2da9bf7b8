/*
 * Color helpers for MaterialDialog. One replaces a color's alpha, and the others resolve colors
 * through MDUtil using the dialog's windowContext.
 */
package unnamed

import android.graphics.Color
import androidx.annotation.AttrRes
import androidx.annotation.CheckResult
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.afollestad.materialdialogs.MaterialDialog

private typealias DialogUtils = com.afollestad.materialdialogs.utils.MDUtil

@CheckResult
@ColorInt
fun Int.withAlpha(alpha: Float): Int {
    // Alpha from 0 to 1 is scaled to 0 to 255 and truncated, so 0.5 gives 127.
    val newAlpha = (alpha * 255).toInt()
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    return Color.argb(newAlpha, r, g, b)
}

@CheckResult
@ColorInt
fun MaterialDialog.resolveColor(
    @ColorRes res: Int? = null,
    @AttrRes attr: Int? = null,
    fallback: (() -> Int)? = null
): Int = DialogUtils.resolveColor(windowContext, res, attr, fallback)

@CheckResult
fun MaterialDialog.resolveColors(
    attrs: IntArray,
    fallback: ((Int) -> Int)? = null
): IntArray = DialogUtils.resolveColors(windowContext, attrs, fallback)
