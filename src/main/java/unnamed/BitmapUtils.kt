package unnamed

import android.content.Context
import android.graphics.Bitmap

/**
 * context is passed through to BlurUtils, which does not read it.
 */
object BitmapUtils {
    /** The header background made from a poster: the poster blurred. */
    fun transform(bitmap: Bitmap, context: Context): Bitmap = BlurUtils.blur(bitmap, context)
}
