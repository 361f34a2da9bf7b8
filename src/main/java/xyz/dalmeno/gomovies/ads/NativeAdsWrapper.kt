package xyz.dalmeno.gomovies.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for the app's native ad view: neither the native ad nor the banner it falls back to
 * ever loads, so the view stays empty and GONE, as after a failed load.
 */
class NativeAdsWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        visibility = GONE
    }

    fun setTextRemoveAds(text: String) {}

    fun setShowRemoveAd(show: Boolean) {}

    fun setConfigBannerWhenNativeFail(config: String) {}

    fun setOfferRemoveAds(offer: OfferRemoveAds) {}

    fun loadAds() {
        visibility = GONE
    }

    fun loadCurrentWrapper() = loadAds()
}
