package unnamed

/*
 * Stand-in: the app's ad classes load no ads; a load always ends in a failure callback, so every
 * flow goes on as it does on a failed load.
 */

/**
 * Callbacks of an ad. A failed load is reported through onAdFailedToLoad, which passes it on to
 * onAdFailed and then onAdLoadFail, so a listener gets it under whichever name it overrides.
 */
interface AdListener {
    fun onAdLoaded() {}

    /**
     * Overriding onAdFailedToLoad or onAdFailed without calling super ends the chain there, so
     * onAdLoadFail is not reached.
     */
    fun onAdFailedToLoad() = onAdFailed()

    fun onAdFailed() = onAdLoadFail()

    fun onAdLoadFail() {}

    fun onAdShowed() {}

    fun onAdClicked() {}

    fun onAdClosed() {}

    fun onAdRewarded() {}
}
