// Stands in for com.facebook.ads.RewardedVideoAdListener (Facebook Audience Network, not served): the
// rewarded-video callbacks; no ad ever loads, so none of them is ever called. Empty defaults let an
// implementing class leave them out.
package com.facebook.ads

interface RewardedVideoAdListener : AdListener {
    fun onRewardedVideoCompleted() {}

    fun onRewardedVideoClosed() {}
}
