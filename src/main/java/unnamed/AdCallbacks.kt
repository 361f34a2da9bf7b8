package unnamed

/*
 * Stand-in: the app's ad classes load no ads; a load always ends in a failure callback, so every
 * flow goes on as it does on a failed load.
 */

object AdCallbacks {
    /** An ad's callbacks (see AdListener). */
    interface Listener : AdListener
}
