/*
 * Adapts a LinkPlayListener to a Kotlin function type, forwarding each list it receives unchanged
 * to onLinksLoaded.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.LinkPlayListener

import xyz.dalmeno.gomovies.model.LinkPlay

internal class MediafireLinksCallback(private val callback: LinkPlayListener) : Function1<List<LinkPlay>, Unit> {
    override fun invoke(links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }

}
