/*
 * Declares an abstract handler that can be invoked with any Throwable.
 */
package unnamed

abstract class ThrowableHandler: (Throwable) -> Unit {
    abstract fun handle(cause: Throwable)
}
