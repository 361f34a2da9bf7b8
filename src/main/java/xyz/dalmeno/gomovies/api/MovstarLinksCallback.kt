/*
 * Function adapter that forwards each loaded link list to the wrapped listener.
 */
package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener
import xyz.dalmeno.gomovies.model.LinkPlay

class MovstarLinksCallback(private val callback: LinkPlayListener) : (List<LinkPlay>) -> Unit {
    override fun invoke(links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }
}
