// Stands in for com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest (Pangle, not served):
// the request for an interstitial.
package com.bytedance.sdk.openadsdk.api.interstitial

class PAGInterstitialRequest
