package unnamed

import com.google.gson.annotations.SerializedName

/**
 * A subtitle language, as the rows of assets/countries.languages.json give it: [languageCode] is
 * OpenSubtitles' language id ("eng"), [languageName] its English name ("English"), [subSceneId]
 * Subscene's name for it and [iso639] its two-letter code; [countryCode] lists the countries that
 * speak it ("US,GB,...").
 */
data class SubtitleLanguage(
    @field:SerializedName("LanguageCode") val languageCode: String,
    @field:SerializedName("LanguageName") val languageName: String,
    @field:SerializedName("SubSceneId") val subSceneId: String,
    @field:SerializedName("ISO639") val iso639: String
) {
    /**
     * Declared outside the constructor, so it isn't part of equals, hashCode or copy; null when
     * the row has no CountryCode.
     */
    @field:SerializedName("CountryCode")
    var countryCode: String? = null

    /** The name shown to the user. */
    val displayName: String get() = languageName

    /**
     * Returns the same as the displayName property.
     */
    fun displayName(): String = languageName

    /** The name the YIFY site labels its subtitles with. */
    val label: String get() = languageName
}

typealias SubLanguage = SubtitleLanguage
