package unnamed

import android.content.Context

/** Stand-in: the exit ad never loads, so show() shows nothing. */
class ExitAdHelper private constructor() {
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    /**
     * The listener set above is never called.
     */
    fun show() {}

    companion object {
        /**
         * There is one shared instance. The context is ignored, so every caller gets the same one.
         */
        private val instance = ExitAdHelper()

        fun getInstance(context: Context) = instance
    }
}
