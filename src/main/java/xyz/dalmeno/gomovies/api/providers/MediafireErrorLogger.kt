/*
 * Error handler that wraps any Throwable in an Exception and passes it to Logger.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.Logger

internal object MediafireErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        Logger.log(Exception(throwable))
    }

}
