/*
 * Function that wraps each throwable in an Exception before logging.
 */
package xyz.dalmeno.gomovies.api

import unnamed.Logger

object MovstarLinksErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Logger.logException(Exception(throwable))
    }
}
