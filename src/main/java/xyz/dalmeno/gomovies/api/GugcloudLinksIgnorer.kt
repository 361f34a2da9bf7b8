/*
 * The do-nothing success handler for Gugcloud's stream, since its links reach the listener
 * earlier.
 */
package xyz.dalmeno.gomovies.api

import xyz.dalmeno.gomovies.model.LinkPlay

object GugcloudLinksIgnorer: Function1<List<LinkPlay>, Unit> {
  override fun invoke(links: List<LinkPlay>): Unit {
  }
}
