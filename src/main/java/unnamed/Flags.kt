package unnamed

import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider

/*
 * The flags of PreferencesKt.kt as properties, under the names the screens read them by.
 */

val checked: Boolean get() = getChecked()

/**
 * Each read calls the function again, so a changed flag shows at once.
 */
val isMatch: Boolean get() = isMatch()

val isVip: Boolean get() = isVip()

val isFirstTimeOpenApp: Boolean get() = isFirstTimeOpenApp()

var downloader: DownloadProvider
    get() = getDownloader()
    set(value) = setDownloader(value)
