package unnamed

import android.content.Context

/**
 * Stand-in: no interstitial ever loads, so nothing is shown and each action that waits for an ad
 * goes on at once, as it does when the ad fails to load.
 */
class AdManager private constructor() {

    fun preload() {}

    /**
     * Always false, so a caller that checks first takes the no-ad path.
     */
    fun isAdLoaded() = false

    fun showAd() {}

    /** Runs [onDone] right away: there is no ad to wait for. */
    fun showAd(timeLimit: Long, onDone: () -> Unit) = onDone()

    /** Runs [onDone] right away: there is no ad to wait for. */
    fun show(timeLimit: Long, onDone: Runnable) = onDone.run()

    /** Runs [onDone] right away: there is no ad to wait for. */
    fun showInterstitialThen(adUnitId: String, onDone: () -> Unit) = onDone()

    fun showExitAd() {}

    companion object {
        /**
         * One instance for the whole process; get, with and getInstance ignore their context.
         */
        private val instance = AdManager()

        operator fun get(context: Context) = instance

        fun with(context: Context) = instance

        fun getInstance(context: Context) = instance
    }
}
