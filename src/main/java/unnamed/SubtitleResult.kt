package unnamed

import com.google.gson.annotations.SerializedName

/**
 * A subtitle file found for a title: [id], [fileName], the [url] it downloads from, its [language]
 * name, its [format] ("srt") and text [encoding] when the source tells them. The fields are named
 * as OpenSubtitles' search answers them.
 */
class SubtitleResult(
    @field:SerializedName("IDSubtitleFile") val id: String,
    @field:SerializedName("SubFileName") val fileName: String,
    @field:SerializedName("SubDownloadLink") val url: String,
    @field:SerializedName("LanguageName") val language: String,
    @field:SerializedName("SubFormat") val format: String,
    @field:SerializedName("SubEncoding") val encoding: String
) {
    /**
     * Leaves out format and encoding.
     */
    override fun toString() = "SubtitleResult(id=$id, fileName=$fileName, url=$url, language=$language)"
}

/**
 * ServerItem and SubtitleItem are the same class; SubtitleAdapter lists its rows under ServerItem.
 */
typealias ServerItem = SubtitleResult
typealias SubtitleItem = SubtitleResult
