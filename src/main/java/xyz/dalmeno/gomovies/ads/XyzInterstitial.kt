package xyz.dalmeno.gomovies.ads

import android.app.Activity
import unnamed.AdListener

/**
 * Stand-in for the app's interstitial: the ad never loads. load() reports a failed load to the
 * listener, so the flow goes on as on a failed load; show() shows nothing.
 */
class XyzInterstitial(private val activity: Activity) {
    var adUnitId: String = ""

    var listener: AdListener? = null

    fun setAdConfig(config: String) {}

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    fun load() {
        listener?.onAdFailedToLoad()
    }

    fun isLoaded() = false

    fun show() {}
}
