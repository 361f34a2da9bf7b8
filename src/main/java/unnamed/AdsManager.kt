package unnamed

/** Ads are shown only when getChecked() && isMatch(), and removed for VIP users (isVip()). */
object AdsManager {
    /**
     * Both flags must hold; either one false turns ads off.
     */
    fun isAdsEnabled() = getChecked() && isMatch()

    fun isAdsRemoved() = isVip()
}
