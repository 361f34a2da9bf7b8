package unnamed

/**
 * A tab fragment that wants to know whether the main screen's app bar is fully collapsed
 * ([isEnabledAppBar] false) or not.
 */
interface ScrollAwareFragment {
    /**
     * isEnabledAppBar is false only while the app bar is fully collapsed.
     */
    fun onAppBarStateChanged(isEnabledAppBar: Boolean)
}
