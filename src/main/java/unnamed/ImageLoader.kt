package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

/** Loads images with Glide. */
object ImageLoader {
    fun load(imageView: ImageView, url: String?) {
        Glide.with(imageView).load(url).into(imageView)
    }

    /** Loads the image as a bitmap into [target], which shows it in its view. */
    fun load(imageView: ImageView, url: String?, target: BitmapImageViewTarget) {
        Glide.with(imageView).asBitmap().load(url).into(target)
    }

    fun loadBitmap(imageView: ImageView, url: String?, target: BitmapImageViewTarget) = load(imageView, url, target)
}
