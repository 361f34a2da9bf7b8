package unnamed

/** The player screen, as the subtitle dialogs it opens tell it about changes. */
interface PlayerControlListener {
    /** The subtitle text size, weight or background was changed. */
    fun onSubtitleStyleChanged()
}
