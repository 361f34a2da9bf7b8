package xyz.dalmeno.gomovies.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for the app's banner view: the banner never loads, so the view stays empty and GONE,
 * as after a failed load.
 */
class BannerWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    enum class BannerSize {
        SMALL,
        LARGE
    }

    @set:JvmName("setBannerSize")
    var size: BannerSize = BannerSize.SMALL

    fun setSize(size: BannerSize) {
        this.size = size
    }

    init {
        visibility = GONE
    }

    fun setAdConfig(config: String) {}

    fun setBannerCode(code: String) {}

    fun setOfferRemoveAds(offer: OfferRemoveAds) {}

    fun load() {
        visibility = GONE
    }

    fun load(config: String) = load()

    fun loadAd() = load()

    fun show() {}

    fun destroy() {}
}
