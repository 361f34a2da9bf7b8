package unnamed

import xyz.dalmeno.gomovies.opensubtitle.SubtitleLoader

/** Finds a film's or an episode's subtitles in one language on OpenSubtitles (rest.opensubtitles.org). */
class OpenSubtitleLoader : SubtitleLoader {

    override fun fetchSubtitles(
        imdbId: String,
        season: String,
        episode: String,
        language: SubLanguage
    ): List<ServerItem> {
        // The service takes the IMDb number without its "tt".
        val imdbNumber = imdbId.removePrefix("tt")
        // An empty season means a film. Any other value searches for that season and episode.
        val call = if (season.isEmpty()) {
            OpenSubtitlesClient.api.searchByImdbId(imdbNumber, language.languageCode)
        } else {
            OpenSubtitlesClient.api.searchByEpisode(episode, imdbNumber, season, language.languageCode)
        }
        // A null body gives an empty list. A failed connection throws from execute().
        return call.execute().body().orEmpty()
    }
}
