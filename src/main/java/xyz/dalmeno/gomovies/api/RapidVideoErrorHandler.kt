/*
 * Function object that wraps any Throwable in an Exception and logs it.
 */
package xyz.dalmeno.gomovies.api

import unnamed.ExceptionLogger

class RapidVideoErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        ExceptionLogger.logException(Exception(throwable))
    }
}
