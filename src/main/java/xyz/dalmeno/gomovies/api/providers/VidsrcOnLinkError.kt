/*
 * Error handler that wraps any Throwable in an Exception and passes it to Logger.logException.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.Logger

internal object VidsrcOnLinkError : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Logger.logException(Exception(e))
    }
}
