package unnamed

import android.app.Activity

/* Stand-in: records when an ad was closed; with no ads loading, it is not reached. */
object AdTracker {
    /**
     * Stores the close time in milliseconds under last_ad_closed; activity is unused.
     */
    fun markAdClosed(activity: Activity) = PreferenceStore.set("last_ad_closed", System.currentTimeMillis())
}
