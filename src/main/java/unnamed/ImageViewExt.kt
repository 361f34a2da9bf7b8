package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads [url] with Glide; [placeholder] shows while loading, [error] when it fails (0 = none). */
fun ImageView.loadImage(url: String?, placeholder: Int = 0, error: Int = 0) {
    // into(this) cancels any earlier load into the same view.
    Glide.with(this).load(url).placeholder(placeholder).error(error).into(this)
}
