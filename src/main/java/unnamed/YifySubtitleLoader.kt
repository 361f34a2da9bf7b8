/*
 * Loads a movie's subtitle page by IMDb id and returns one ServerItem for each table row whose
 * language text equals the label of the requested language.
 */
package unnamed

import xyz.dalmeno.gomovies.opensubtitle.SubtitleLoader

class YifySubtitleLoader : SubtitleLoader {

    override fun fetchSubtitles(
        imdb: String,
        season: String,
        episode: String,
        language: SubtitleLanguage
    ): List<ServerItem> {
        val items = mutableListOf<ServerItem>()
        try {
            val langLabel = language.label
            val data = HttpUtils.executeToString(YIFY.instance.movieUrl(imdb))
            val html = HtmlParser.parse(data)
            val subLangElements = html
                .select("table.other-subs")
                .select("tbody")
                .select("tr")
            subLangElements.forEach { ele ->
                val subLang = ele.select("span.sub-lang").text()
                if (subLang == langLabel) {
                    val link = ele.selectFirst("a").attr("href")
                    // The slug after /subtitles/ in the row's link gives both the zip download URL
                    // and a file name with hyphens turned into dots, so a-b-c becomes a.b.c.srt.
                    val urlPortion = RegexUtil.findGroup(
                        link,
                        "\\/subtitles\\/([^\\/]+)",
                        1
                    )
                    val fileName = "${urlPortion.replace("-", ".")}.srt"
                    val url = "${YIFY.baseUrl}/subtitle/${urlPortion}.zip"
                    // The id is the URL's hash code as text, so equal URLs give equal ids.
                    val id = url.hashCode().toString()
                    items.add(ServerItem(id, fileName, url, subLang, "", ""))
                }
            }
        } catch (ex: Exception) {
            // On any failure the items collected so far are returned, and the list may be empty.
            Logger.logException(ex)
        }
        return items
    }
}
