package xyz.dalmeno.gomovies.api

import unnamed.Logger

object GugcloudParseLinks3: Function1<Throwable, Unit> {
  override fun invoke(p1: Throwable): Unit {
    Logger.log(java.lang.Exception(p1))
  }
}
