package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import xyz.gl.topflix.R

/**
 * The "rate this app" prompt. Each show() counts a call; the prompt appears on the calls after the
 * first startCount ones, every interval-th call, once minDays days have passed since the first
 * counted call, and never again after the user agreed to rate. The callback gets the button
 * pressed (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL).
 */
class RateDialog private constructor(private val activity: Activity) {
    private var startCount = 0
    private var interval = 1
    private var minDays = 0
    private var showTitle = true
    private var cancelable = true
    private var showNeutral = true
    private var callback: ((Int) -> Unit)? = null

    fun setStartCount(count: Int) = apply { startCount = count }

    fun setInterval(interval: Int) = apply { this.interval = interval }

    fun setMinDays(days: Int) = apply { minDays = days }

    fun setShowTitle(show: Boolean) = apply { showTitle = show }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setShowNeutral(show: Boolean) = apply { showNeutral = show }

    fun setCallback(callback: (Int) -> Unit) = apply { this.callback = callback }

    fun show() {
        // Once the user pressed OK, later calls neither count nor show.
        if (PreferenceStore[KEY_AGREED, false]) return
        val now = System.currentTimeMillis()
        var firstTime = PreferenceStore[KEY_FIRST_TIME, 0L]
        // Zero means no first time has been saved yet. From then on the first call's time is kept.
        if (firstTime == 0L) {
            firstTime = now
            PreferenceStore.set(KEY_FIRST_TIME, now)
        }
        // Saved before the checks, so calls that do not show the prompt still count.
        val count = PreferenceStore[KEY_COUNT, 0] + 1
        PreferenceStore.set(KEY_COUNT, count)
        // With startCount 2 and interval 3, the prompt shows on calls 5, 8, 11 and so on. An
        // interval of 0 throws ArithmeticException at the modulo.
        if (count <= startCount || (count - startCount) % interval != 0) return
        // minDays 2 means 2 × 24 × 3600 × 1000 = 172,800,000 ms. The Long 24L keeps the product
        // from overflowing Int.
        if (now - firstTime < minDays * 24L * 3600 * 1000) return
        val builder = AlertDialog.Builder(activity)
        if (showTitle) {
            builder.setTitle(R.string.pref_rate)
        }
        builder.setCancelable(cancelable)
        // Only the positive button stops future prompts; cancel and "later" leave them on.
        builder.setPositiveButton(R.string.ok) { _, which ->
            PreferenceStore.set(KEY_AGREED, true)
            callback?.invoke(which)
        }
        builder.setNegativeButton(R.string.cancel) { _, which -> callback?.invoke(which) }
        if (showNeutral) {
            builder.setNeutralButton(R.string.update_late) { _, which -> callback?.invoke(which) }
        }
        // Lets reset() know the prompt has shown, so it can restart the counting.
        PreferenceStore.set(KEY_SHOWN, true)
        builder.show()
    }

    companion object {
        private const val KEY_COUNT = "rate_dialog_count"
        private const val KEY_FIRST_TIME = "rate_dialog_first_time"
        private const val KEY_AGREED = "rate_dialog_agreed"
        private const val KEY_SHOWN = "rate_dialog_shown"

        /**
         * Each call makes a new builder, but the counters live in PreferenceStore, so all
         * instances share them.
         */
        fun with(activity: Activity) = RateDialog(activity)

        /**
         * Once the prompt has shown, forgets the counted calls and the first call's time, so its
         * rules count anew from there; an agreement to rate is kept.
         */
        fun reset(context: Context) {
            // Before any prompt has shown this does nothing, and the count keeps growing.
            if (!PreferenceStore[KEY_SHOWN, false]) return
            PreferenceStore.delete(KEY_SHOWN)
            PreferenceStore.delete(KEY_COUNT)
            PreferenceStore.delete(KEY_FIRST_TIME)
        }
    }
}
