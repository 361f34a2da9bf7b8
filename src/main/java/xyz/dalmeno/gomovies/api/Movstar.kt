package xyz.dalmeno.gomovies.api

import unnamed.LinkPlayListener

/**
 * Resolves a movstar.club player page into the files of its JW Player "sources" list. Results go
 * to [MovstarLinksCallback], stream errors to [MovstarLinksErrorLogger].
 */
object Movstar {
    private val page = JwPlayerPage("https://movstar.club")

    fun parseLinks(link: String, label: String, callback: LinkPlayListener) {
        page.links(link, label).subscribe(MovstarLinksCallback(callback), MovstarLinksErrorLogger)
    }
}
