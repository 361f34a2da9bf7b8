package unnamed

import android.content.Context

/**
 * Base of the wrappers around an ad network's ad. Stand-in: the networks behind them are
 * stand-ins whose ads never load, so a wrapper only ever reports a failed load.
 */
abstract class AdWrapper(val context: Context, val listener: Listener) {

    interface Listener {
        fun onAdLoaded() {}

        fun onLoadFailed() {}

        fun onAdShowed() {}

        fun onAdClicked() {}

        fun onAdClosed() {}

        fun onAdRewarded() {}
    }

    /**
     * Separate from Listener.onLoadFailed: calling this does not notify [listener] unless a
     * subclass passes it on.
     */
    open fun onLoadFailed() {}

    abstract fun isReady(): Boolean

    abstract fun load()

    abstract fun show()
}
