package unnamed

import android.app.Activity
import android.content.Context

/**
 * Stand-in for the billing client: there is no store connection, the user stays unpaid and no
 * purchase ever succeeds.
 */
class BillingManager private constructor(private val activity: Activity) {
    companion object {
        fun init(context: Context) {}

        /**
         * Holds the activity but does nothing with it; init ignores its context.
         */
        fun create(activity: Activity) = BillingManager(activity)
    }
}
