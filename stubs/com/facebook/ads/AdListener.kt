// Stands in for com.facebook.ads.AdListener (Facebook Audience Network, not served), the base of
// RewardedVideoAdListener; empty defaults let an implementing class leave them out.
package com.facebook.ads

interface AdListener {
    fun onError(ad: Ad?, adError: AdError?) {}

    fun onAdLoaded(ad: Ad?) {}

    fun onAdClicked(ad: Ad?) {}

    fun onLoggingImpression(ad: Ad?) {}
}
