/*
 * Logs every error from the Gugcloud link stream, wrapped in a new Exception.
 */
package xyz.dalmeno.gomovies.api

import unnamed.Logger

object GugcloudErrorLogger: Function1<Throwable, Unit> {
  override fun invoke(throwable: Throwable): Unit {
    Logger.log(java.lang.Exception(throwable))
  }
}
