/*
 * Function object that forwards a list of LinkPlay values to the LinkPlayListener given at
 * construction.
 */
package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener
import xyz.dalmeno.gomovies.model.LinkPlay

class RapidVideoLinksHandler(private val callback: LinkPlayListener) : (List<LinkPlay>) -> Unit {

    override fun invoke(linkPlays: List<LinkPlay>) {
        callback.onLinksLoaded(linkPlays)
    }
}
