/*
 * Lists the download providers the user can pick from. Each toString is the label shown in the
 * chooser.
 */
package xyz.dalmeno.gomovies.downloadmanager.wrapper

/**
 * List download providers can be used.
 */
enum class DownloadProvider {
    DEFAULT {
        override fun toString(): String {
            return "Downloader default"
        }
    },
    ADM {
        override fun toString(): String {
            return "Advanced download manager (ADM)"
        }
    };
}
