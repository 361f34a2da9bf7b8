package unnamed

/** The player's names for the flags: release type = getChecked() && isMatch(), premium = isVip(). */
object AppStatus {
    /**
     * Must stay equal to AdsManager.isAdsEnabled; both read the same two flags.
     */
    fun isReleaseType() = getChecked() && isMatch()

    fun isPremium() = isVip()
}
