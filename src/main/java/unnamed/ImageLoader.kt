package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.HttpUrlFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.request.target.BitmapImageViewTarget
import java.io.InputStream
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Loads images with Glide. */
object ImageLoader {
    fun load(imageView: ImageView, url: String?) {
        // Glide.with(view) ties the load to the view's lifecycle, so the load stops when the
        // view's host goes away.
        Glide.with(imageView).load(url).into(imageView)
    }

    /** Loads the image as a bitmap into [target], which shows it in its view. */
    fun load(imageView: ImageView, url: String?, target: BitmapImageViewTarget) {
        Glide.with(imageView).asBitmap().load(url).into(target)
    }

    /**
     * Same as the three-argument load, under a second name.
     */
    fun loadBitmap(imageView: ImageView, url: String?, target: BitmapImageViewTarget) = load(imageView, url, target)
}

/**
 * Glide's loader of web images, which the app sets up at its start: images load from where the
 * remote config says their site now lives, by the same rule as the API calls ([configuredUrl]).
 */
object ConfiguredImageUrls : ModelLoaderFactory<GlideUrl, InputStream>, ModelLoader<GlideUrl, InputStream> {
    /**
     * The object is its own factory and loader, so one stateless instance serves every load.
     * teardown has nothing to release.
     */
    override fun build(factory: MultiModelLoaderFactory) = this

    override fun teardown() {}

    /**
     * Claims every GlideUrl, so all web images pass through the config rewrite.
     */
    override fun handles(model: GlideUrl) = true

    /**
     * A URL OkHttp cannot parse is fetched unchanged. Otherwise the host comes from configuredUrl
     * and the model's headers are kept. options.get falls back to the option's default timeout.
     */
    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(model, HttpUrlFetcher(model.toStringUrl().toHttpUrlOrNull()
            ?.let { GlideUrl(configuredUrl(it).toString(), Headers { model.headers }) } ?: model, options.get(HttpGlideUrlLoader.TIMEOUT)!!))
}
