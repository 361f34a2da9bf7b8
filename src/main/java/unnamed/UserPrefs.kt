package unnamed

/**
 * The user's flags under the main screen's names; they are the flags of PreferencesKt:
 * logged in = getChecked(), account linked = isMatch(), premium = isVip().
 */
object UserPrefs {
    fun isLoggedIn() = getChecked()

    fun isAccountLinked() = isMatch()

    fun isPremium() = isVip()

    fun getLaunchCount() = getNumberLaunchApp()

    fun setLaunchCount(count: Int) = setNumberLaunchApp(count)

    /** The Google Drive account the backup goes to; empty when no backup is set up. */
    fun getBackupPath() = getEmailSyncGoogleDrive()

    /** Whether the main screen shows its VIP / remove-ads button; it grants nothing. */
    fun setVipState(show: Boolean) = PreferenceStore.set("vip_state", show)

    /** The bought package, e.g. one containing "lifetime"; empty when nothing was bought. */
    fun getPurchaseData() = getCurrentPackageVip()
}
