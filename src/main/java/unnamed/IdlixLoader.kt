/*
 * Loads titles and playable links from one site through the Loader contract. search builds a
 * guessed page URL without any network call. fetchEpisodes scrapes the wanted season's entries
 * from that page, or returns a single entry for a movie. emitEpisodeLinks scrapes each player
 * option on an episode page, posts it to the site's ajax endpoint and pushes each embed URL it
 * gets back to the emitter. Title and id matching always accept, details come back unchanged, and
 * errors are logged rather than thrown.
 */
package unnamed

import java.util.Locale
import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class IdlixLoader : Loader() {
    /**
     * Always true, so every candidate counts as a match; sameId below behaves the same way.
     */
    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        return true
    }

    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        return true
    }

    /**
     * Returns the input unchanged; no detail page is fetched.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            val doc = HtmlParser.parse(HttpUtils.readBody(
                Idlix.instance
                    .page(episode.link, anime.link)
            ))
            // Each player option item carries the data-post, data-nume and data-type attributes
            // that form the ajax request body.
            val serverOptions = doc.select("li.dooplay_player_option")
            for (link in serverOptions) {
                val originHtml = link.toString()
                Logger.log("Idlix", originHtml)

                val nume = link.attr("data-nume")
                val post = link.attr("data-post")
                val type = link.attr("data-type")

                // The pattern \d* also matches an empty value, so an option with an empty
                // data-nume is still posted.
                if (nume.matches(Regex("\\d*"))) {
                    try {

                        val data = RegexUtil.toRequestBody(
                            "action=doo_player_ajax&post=$post&nume=$nume&type=$type"
                        )

                        val html = HttpUtils.readBody(
                            Idlix.instance
                                .post(data, episode.link)
                        )

                        // The response must be JSON that has embed_url; if it doesn't, this server is
                        // skipped and the later ones still run.
                        val embed = JSONObject(html).getString("embed_url")

                        emitLink(
                            embed.replace("^\\/\\/".toRegex(), "https://"),
                            episode.link, emitter
                        )
                    } catch (e: Exception) {
                        // Logs the error and moves on to the next option; the outer catch covers
                        // only loading and parsing the episode page.
                        Logger.error(e)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = ArrayList<Episode>()
        try {
            // A movie yields one episode built from the movie page link, so emitEpisodeLinks later
            // scrapes that page directly.
            if (anime.isMovie) {
                episodes.add(Episode(anime.link, ""))
            } else {
                val sub = Idlix.instance
                    .page(anime.link)
                val doc = HtmlParser.parse(HttpUtils.readBody(sub))

                val episodeList = doc.select("ul.episodios")

                val episodesElement = episodeList.select("li")

                for (element in episodesElement) {
                    // Text such as "2 - 5" gives season 2 and episode 5, and text that does not
                    // match gives "0", so such items count as season 0.
                    val numerando = element.select("div.numerando").text()
                    val season = RegexUtil.findGroup(
                        numerando,
                        "(\\d+)\\s?-\\s?(\\d+)",
                        1, "0"
                    )
                        .toInt()

                    if (season == lookingSeason) {
                        val episode = RegexUtil.findGroup(
                            numerando,
                            "(\\d+)\\s?-\\s?(\\d+)",
                            2, "0"
                        )
                        val url = element.selectFirst("a").attr("href")

                        episodes.add(
                            Episode(
                                id = url,
                                title = episode,
                                season = season,
                                episode = episode.toInt()
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure ends scraping, but the episodes collected so far are still returned.
            Logger.error(e)
        }
        return episodes
    }

    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val results = ArrayList<Anime>()
        // For keyword "Tom's Spider-Man!" and year "2019" the query becomes "toms-spiderman-2019".
        // Apostrophes, hyphens, question marks and exclamation marks are dropped before spaces
        // turn into hyphens.
        val query = "${keyword.toLowerCase(Locale.ROOT)
            .replace("'|-|\\?|!".toRegex(), "")
            .replace(" ", "-")}-$year"

        // Season 0 means a movie, and any other season selects the TV series path.
        val isMovie = lookingSeason == 0

        // Gives baseUrl followed by /movie/ or /tvseries/, the query and a trailing slash; the
        // page is not checked to exist.
        val url = "${
            StringBuilder().append(Idlix.baseUrl).append(if (isMovie) "/movie" else "/tvseries")
                .append('/').append(query).append('/')
        }"

        // Returns exactly one candidate, built from the guessed URL with the keyword as its title.
        results.add(
            Anime(
                url, keyword,
                "", isMovie, "",
                year = year, animeSource = source,
                imdbId = imdbId
            )
        )

        return results
    }

    /**
     * Tags the link with the source code and the embed's domain, marks it as an embed with the
     * episode page as referer, and emits it as a one-item list.
     */
    fun emitLink(serverLink: String, url: String, emitter: Emitter<List<LinkPlay>>) {
        val server = RegexUtil.getDomain(serverLink)
        val tag = "[${source.animeSourceCode}][$server]"

        val list = listOf(
            LinkPlay(
                serverLink, tag, referer = url,
                isEmbed = true
            )
        )

        emitter.onNext(list)
    }

    override val source: AnimeSource
        get() = AnimeSource.IDLIX

}
