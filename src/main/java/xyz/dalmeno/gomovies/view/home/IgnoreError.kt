/*
 * Error callback that discards any Throwable it receives.
 */
package xyz.dalmeno.gomovies.view.home

internal object IgnoreError : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
    }

}
