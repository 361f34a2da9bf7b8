// Stands in for com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener (Pangle, not
// served).
package com.bytedance.sdk.openadsdk.api.interstitial

interface PAGInterstitialAdLoadListener {
    fun onAdLoaded(ad: PAGInterstitialAd)

    fun onError(code: Int, message: String?)
}
