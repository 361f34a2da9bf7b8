/*
 * Object-style entry to the loadImage extension; every argument passes through unchanged.
 */
package unnamed

import android.widget.ImageView

object ImageUtils {
    fun loadImage(imageView: ImageView, url: String?, placeholder: Int, error: Int) =
        imageView.loadImage(url, placeholder, error)
}
