package unnamed

import android.app.Activity

/**
 * Stand-in: the interstitial never loads; load() reports a failed load and show() shows nothing.
 */
class InterstitialAdHelper(private val activity: Activity) {
    private var listener: AdListener? = null

    fun setAdConfig(config: String) {}

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    fun load() {
        // The listener is called inside load(), before load returns.
        listener?.onAdFailedToLoad()
    }

    fun isLoaded() = false

    fun show() {}
}
