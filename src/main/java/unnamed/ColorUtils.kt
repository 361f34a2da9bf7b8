package unnamed

/**
 * Luminance runs from 0 for black to 1 for white.
 */
object ColorUtils {
    /** A colour is light when its luminance is above one half; transparent counts as dark. */
    fun isLight(color: Int) = androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5
}
