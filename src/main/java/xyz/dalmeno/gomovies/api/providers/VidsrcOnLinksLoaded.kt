/*
 * Function object that passes a loaded list of links, unchanged, to the listener supplied when it
 * was constructed.
 */
package xyz.dalmeno.gomovies.api.providers

import unnamed.LinkPlayListener

import xyz.dalmeno.gomovies.model.LinkPlay

internal class VidsrcOnLinksLoaded(private val callback: LinkPlayListener) : (List<LinkPlay>) -> Unit {

    override fun invoke(links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }
}
