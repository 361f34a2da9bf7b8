/*
 * Wraps a LinkPlayListener as a function that forwards a list of links to onLinksLoaded.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.LinkPlayListener

import xyz.dalmeno.gomovies.model.LinkPlay

internal class PlusvipLinksCallback(private val callback: LinkPlayListener) :
    Function1<List<LinkPlay>, Unit> {

    override fun invoke(links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }
}
