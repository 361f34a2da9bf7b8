/*
 * Makes a blurred background bitmap. The source is shrunk to a fifth of its size and copied into a
 * mutable ARGB_8888 bitmap. Its pixel array then gets two box-blur passes, along rows and then
 * down columns, which together give a square blur.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap

object BlurUtils {
    /**
     * A blurred copy of [bitmap] for backgrounds: scaled down to a fifth, then box-blurred with a
     * radius of 8 pixels, across then down.
     */
    fun blur(bitmap: Bitmap, context: Context): Bitmap {
        // maxOf keeps each side at least 1 pixel, so a 3x12 bitmap becomes 1x2.
        val width = maxOf(1, bitmap.width / 5)
        val height = maxOf(1, bitmap.height / 5)
        // copy makes the bitmap mutable, which setPixels needs.
        val small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        boxBlur(pixels, width, height, 8, true)
        boxBlur(pixels, width, height, 8, false)
        small.setPixels(pixels, 0, width, 0, 0, width, height)
        return small
    }

    private fun boxBlur(pixels: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) {
                // The row or column is copied out first, so each average reads the pass's input
                // and not values it has already written.
                line[i] = pixels[if (horizontal) l * width + i else i * width + l]
            }
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                var count = 0
                // The window is clipped at the edges, so count varies: with radius 8, pixel 0
                // averages 9 pixels and an inner pixel averages 17.
                for (j in maxOf(0, i - radius)..minOf(length - 1, i + radius)) {
                    val p = line[j]
                    // ushr keeps alpha unsigned, and each channel is averaged separately and then
                    // packed back.
                    a += p ushr 24
                    r += (p shr 16) and 0xFF
                    g += (p shr 8) and 0xFF
                    b += p and 0xFF
                    count++
                }
                pixels[if (horizontal) l * width + i else i * width + l] =
                    ((a / count) shl 24) or ((r / count) shl 16) or ((g / count) shl 8) or (b / count)
            }
        }
    }
}
