package unnamed

/** The player's and the subtitle manager's view of the subtitle settings kept by SubtitlePrefs. */
object SubtitleSettings {
    /**
     * SubtitlePrefs keeps the size as an Int, which the settings dialog sets from 10 upward.
     */
    fun getTextSize(): Float = SubtitlePrefs.textSize.toFloat()

    fun isBold() = SubtitlePrefs.isTextBold

    fun hasBackground() = SubtitlePrefs.hasTextBackground

    fun isEnabled() = SubtitlePrefs.isSubtitleEnabled

    fun setEnabled(enabled: Boolean) {
        SubtitlePrefs.isSubtitleEnabled = enabled
    }

    fun getLanguage(): SubLanguage = SubtitlePrefs.subLanguage

    fun setLanguage(language: SubLanguage) {
        SubtitlePrefs.subLanguage = language
    }
}
