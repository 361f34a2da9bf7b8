package unnamed

/**
 * Whether the home screen may build its tabs from the remote config: the same flags as the other
 * gates, available = getChecked(), allowed = isMatch().
 */
object Capabilities {
    /**
     * Same flags that AdsManager and AppStatus read; change them together.
     */
    fun isAvailable() = getChecked()

    fun isAllowed() = isMatch()
}
