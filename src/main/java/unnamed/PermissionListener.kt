package unnamed

import xyz.dalmeno.gomovies.model.LinkPlay

/** Receives the link the user chose to download from the download list. */
interface PermissionListener {
    fun onDownloadChosen(linkPlay: LinkPlay)
}
