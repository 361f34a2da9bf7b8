package unnamed

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget

/** A Glide target that shows the loaded bitmap in [view]; subclasses add to onBitmapLoaded. */
open class BitmapTarget(view: ImageView) : BitmapImageViewTarget(view) {
    /**
     * Every load passes through onBitmapLoaded, so an override that skips super leaves the view
     * unset.
     */
    override fun setResource(resource: Bitmap?) {
        onBitmapLoaded(resource)
    }

    open fun onBitmapLoaded(bitmap: Bitmap?) {
        view.setImageBitmap(bitmap)
    }
}
