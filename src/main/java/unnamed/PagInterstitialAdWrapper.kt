/*
 * Adapts an interstitial ad SDK to AdWrapper. load requests an ad for adUnitId and reports success
 * or failure to listener. show attaches an interaction listener that forwards click, show and
 * dismiss events, then displays the ad. The loaded ad sits in one field that load sets and show
 * reads, so show does nothing until a load has succeeded.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest

class PagInterstitialAdWrapper(
    context: Context,
    rewardedListener: AdWrapper.Listener,
    private val adUnitId: String) : AdWrapper(context, rewardedListener) {
    private val adRequest = PAGInterstitialRequest()
    private var ad: PAGInterstitialAd? = null

    override fun onLoadFailed() {

    }

    /**
     * Showing needs an Activity, so a loaded ad whose context is not an Activity still counts as
     * not ready.
     */
    override fun isReady(): Boolean = ad != null && context is Activity

    override fun load() {
        PAGInterstitialAd.loadAd(adUnitId, adRequest, object: PAGInterstitialAdLoadListener {
            override fun onAdLoaded(ad: PAGInterstitialAd) {
                // Stored before the listener is told, so isReady holds inside its onAdLoaded.
                this@PagInterstitialAdWrapper.ad = ad
                listener.onAdLoaded()
            }

            override fun onError(code: Int, message: String?) {
                listener.onLoadFailed()
            }
        })
    }

    override fun show() {
        // The interaction listener is attached again on every show call.
        ad?.let { ad ->
            ad.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
                override fun onAdClicked() {
                    listener.onAdClicked()
                }

                override fun onAdDismissed() {
                    listener.onAdClosed()
                }

                override fun onAdShowed() {
                    listener.onAdShowed()
                }
            })
        }
        ad?.show(context as Activity)
    }
}
