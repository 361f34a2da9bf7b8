package unnamed

import xyz.dalmeno.gomovies.downloadmanager.wrapper.DownloadProvider
import xyz.dalmeno.gomovies.utils.AppConfig

/** The settings screen's view of the stored settings (PreferencesKt) and the remote config. */
object AppSettings {
    fun getCountryCode() = getCountry()

    /** The Google Drive account the backup is signed in with; empty when none. */
    fun loginSummary() = getEmailSyncGoogleDrive()

    fun getDownloadProvider(): DownloadProvider = getDownloader()

    /** 0 = auto, 1 = day, 2 = night. */
    fun getUiMode() = unnamed.getUiMode()

    /**
     * Qualified with the package, because an unqualified setUiMode here would call this method
     * itself.
     */
    fun setUiMode(mode: Int) = unnamed.setUiMode(mode)

    /**
     * Both flags default to true when the remote config lacks the key.
     */
    fun isAccountsEnabled() = AppConfig.getBoolean("enable_account", true)

    fun isCloudEnabled() = AppConfig.getBoolean("enable_cloud", true)
}
