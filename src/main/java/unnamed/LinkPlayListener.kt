/*
 * Callback type through which a loaded list of LinkPlay entries is passed on.
 */
package unnamed

import xyz.dalmeno.gomovies.model.LinkPlay

interface LinkPlayListener {
    fun onLinksLoaded(list: List<LinkPlay>)
}
