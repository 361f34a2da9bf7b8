package xyz.dalmeno.gomovies.api

import xyz.dalmeno.gomovies.model.LinkPlay

object GugcloudParseLinks2: Function1<List<LinkPlay>, Unit> {
  override fun invoke(p1: List<LinkPlay>): Unit {
  }
}
