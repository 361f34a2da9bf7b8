package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener

/**
 * Resolves a gugcloud.club player page into the files of its JW Player "sources" list. The links
 * reach the listener on the main thread before [GugcloudLinksIgnorer], the success handler, which
 * does nothing more; stream errors go to [GugcloudErrorLogger].
 */
object Gugcloud {
    private val page = JwPlayerPage("https://gugcloud.club")

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        page.links(link, label)
            .doOnNext { callback.onLinksLoaded(it) }
            .subscribe(GugcloudLinksIgnorer, GugcloudErrorLogger)
    }
}
