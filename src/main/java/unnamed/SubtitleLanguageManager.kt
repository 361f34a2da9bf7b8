package unnamed

/** The subtitle language chosen in the settings, kept by SubtitlePrefs. */
object SubtitleLanguageManager {
    fun getSelected(): SubLanguage = SubtitlePrefs.subLanguage

    /**
     * Saved in SubtitlePrefs, so SubtitleSettings.getLanguage sees the new language too.
     */
    fun select(language: SubLanguage) {
        SubtitlePrefs.subLanguage = language
    }
}
