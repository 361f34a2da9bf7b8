/*
 * Scrapes the XCINE source to fill the Loader methods. search turns result cards into Anime
 * entries and fetchEpisodes turns a title page into player links. emitEpisodeLinks then passes
 * each link on as a single embed LinkPlay. Titles without "staffel" count as movies, and series
 * are matched back by the season number in their title. Every step catches and logs exceptions, so
 * a failure returns what was collected so far.
 */
package unnamed

import java.util.Locale

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class XcineLoader : Loader() {
    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): MutableList<Anime> {
        val list = mutableListOf<Anime>()
        try {
            // The keyword is lowercased before it is sent as the search query.
            val api = Xcine.instance.search(keyword.lowercase())
            HtmlParser.parse(api.toStringSync())
                .select("div.movie-item").forEach { item ->
                    val link = item.selectFirst("a").attr("href")
                    var text = item.select("div.movie-item__title").text()
                    // A card whose title lacks "staffel", in any letter case, is treated as a
                    // single movie; all other cards are series seasons.
                    val movie = !text.lowercase().contains("staffel")

                    if (movie) {
                        // Movie titles keep only the text before the first hyphen, so "Film -
                        // Extended" becomes "Film".
                        text = text.split("-")[0].trim()
                    }

                    val year = item.select("div.movie-item__meta").text()
                    list.add(
                        Anime(
                            link,
                            text,
                            "",
                            movie,
                            "",
                            year = RegexUtil.extractYear(year),
                            animeSource = getSource()
                        )
                    )
                }

        } catch (e: Exception) {
            // Any exception, such as a card with no anchor, ends the scan; cards added before it
            // are still returned.
            Logger.log(e)
        }

        return list
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): MutableList<Episode> {
        val list = mutableListOf<Episode>()
        try {
            val js = HtmlParser.parse(Xcine.instance.apiSync(url = anime.url).toStringSync())
            // On a movie page the player tabs are spans, and each non-trailer span becomes one
            // Episode with an empty title.
            if (anime.singleAnime) {
                js.select("div.tabs-block__select--player")
                    .select("span ")
                    .forEach {
                    // Protocol-relative links get an https scheme
                    val url = it.attr("data-link").replace("^\\/\\/".toRegex(), "https://")
                    val title = it.text()
                    if (!title.lowercase().contains("trailer")) {
                        list.add(Episode(url, ""))
                    }

                }
            } else {
                // A series page has one li per episode, with an id starting "serie-". Each anchor
                // inside it gives its own Episode, titled by the digits after "Episoden" in the li
                // text.
                js.select("li[id^=serie-]").forEach {
                    it.select("a").forEach { anchor ->
                        val url: String = anchor.attr("data-link").replace("^\\/\\/".toRegex(), "https://")
                        val number = RegexUtil.findGroup(it.text(), "Episoden\\s?(\\d+)", 1)
                        // The trailer check reads the whole li text, so a trailer label anywhere
                        // in the item drops every anchor in it.
                        if (!it.text().lowercase().contains("trailer")) {
                            list.add(
                                Episode(
                                    id = url,
                                    title = number,
                                )
                            )
                        }
                    }
                }

            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return list
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>
    ) {
        try {
            // Each episode gives exactly one embed link, labelled like "[code][host]" from the
            // source code and the host of the URL.
            emitter.onNext(LinkPlayFactory.single(
                LinkPlay(
                    linkOriginal = episode.url,
                    label = "[${getSource().animeSourceCode}][${RegexUtil.extractHostName(episode.url)}]",
                    isEmbed = true,
                )
            ))
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override val source: AnimeSource get() {
        return AnimeSource.XCINE
    }

    /**
     * Movies fall back to the Loader's default comparison; series need both a matching season and
     * a matching base title.
     */
    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        if (raw.singleAnime) {
            return super.sameTitle(raw, episodeIndex, cur)
        }

        val episode = raw.episodes[episodeIndex]
        // The season comes from the number after "staffel" in cur's lowercased title, with "0"
        // used when no such number appears.
        if (episode.season == RegexUtil.findGroup(cur.title.lowercase(Locale.ROOT), "staffel\\s?(\\d+)", 1, "0").toInt()) {
            // The " - Staffel N" suffix is removed before the titles are compared without case.
            // For example, "Dark - Staffel 2" becomes "dark" and matches raw title "Dark" when the
            // episode's season is 2.
            if (cur.title.replace("\\s?-\\s?(s|S)taffel\\s?\\d+".toRegex(), "").trim()
                .lowercase(Locale.ROOT) == raw.title.lowercase(
                    Locale.ROOT
                )
            ) {
                return true
            }
        }

        return false
    }
}
