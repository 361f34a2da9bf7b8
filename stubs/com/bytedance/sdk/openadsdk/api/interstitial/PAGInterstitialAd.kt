// Stands in for com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd (Pangle, not served): an ad
// never loads; loadAd always answers onError (no fill) on the main thread, so no ad object ever exists.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

abstract class PAGInterstitialAd {

    abstract fun setAdInteractionListener(listener: PAGInterstitialAdInteractionListener?)

    abstract fun show(activity: Activity?)

    companion object {
        @JvmStatic
        fun loadAd(slotId: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) {
            // slotId and request are ignored; every load fails the same way, unlike Pangle, which
            // requests an ad.
            Handler(Looper.getMainLooper()).post { listener.onError(20001, "no fill") }
        }
    }
}
