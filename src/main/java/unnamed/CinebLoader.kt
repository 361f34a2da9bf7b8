/*
 * Scrapes a movie and series site through Cineb.instance requests and turns its pages into Anime,
 * Episode and LinkPlay values for the Loader contract. ResponseDecoder reads each response as a
 * string and HtmlParser parses it. Search passes each result's page URL first and its trailing
 * number as slug, and later calls send the anime's slug and id back. Episodes come from the season
 * list and then the matching season's episode list, and links come from a server list with one
 * JSON request per server. Failures are reported through ExceptionLogger, and each method returns
 * whatever it gathered before the failure.
 */
package unnamed

import java.util.Locale
import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class CinebLoader : Loader() {
    override val source: AnimeSource get() {
        return AnimeSource.CINEB
    }

    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val list = mutableListOf<Anime>()

        try {
            // The keyword is lowercased with Locale.ROOT so the request does not depend on the
            // device locale.
            val searchResponse = HtmlParser.parse(
                ResponseDecoder.executeToString(
                    Cineb.instance
                        .search(keyword.lowercase(Locale.ROOT))
                )
            )

            searchResponse.select("a").forEach { element ->
                ExceptionLogger.log("CINED", element.toString())
                val url = Cineb.baseUrl + element.attr("href")

                val title = element.selectFirst("h3.film-name").text()

                val releaseYear = element.select("div.film-infor").text()

                // The first four-digit run in the info text becomes the year, e.g. "2019 • 120m"
                // gives "2019"; no match leaves it empty.
                val year = releaseYear.findFirstMatch("\\d{4}")

                // A result counts as a single title when its info text contains "movie" in any
                // letter case.
                val single = releaseYear.lowercase(Locale.ROOT).contains("movie")

                // slug is the URL's trailing digits, e.g. a URL ending in "-1234" gives "1234"; it
                // is empty if the URL ends in a non-digit.
                list.add(
                    Anime(
                        url,
                        title,
                        "",
                        single,
                        "",
                        year = year,
                        animeSource = getSource(),
                        slug = url.findFirstMatch("\\d+$")
                    )
                )
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }

        return list
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        // Single titles get one Episode carrying the anime id; emitEpisodeLinks does not use the
        // episode for movies.
        if (anime.singleAnime) {
            return listOf(Episode(anime.id, ""))
        } else {

            val episodes = ArrayList<Episode>()
            try {
                val episodeResponse = HtmlParser.parse(
                    ResponseDecoder.executeToString(
                        Cineb.instance
                            .seasons(anime.slug, anime.id)
                    )
                )

                episodeResponse.select("a.ss-item").forEach { season ->
                    val (seasonDataId, seasonTitle) = season.attr("data-id") to season.text()

                    // The season number is the first number without a leading zero, e.g. "Season
                    // 2" gives "2".
                    val seasonNumber = seasonTitle.findFirstMatch("[1-9]\\d*")

                    // Only the season equal to lookingSeason triggers the episode request. Titles
                    // without a number are skipped before toInt runs.
                    if (seasonNumber.isNotEmpty() && seasonNumber.toInt() == lookingSeason) {
                        val list = HtmlParser.parse(
                            ResponseDecoder.executeToString(
                                Cineb.instance
                                    .episodes(seasonDataId, anime.id)
                            )
                        )

                        list.select("a").forEach { e ->
                            val (eid, title) = e.attr("data-id") to e.text()
                            // Group 1 holds the digits after "Eps" with an optional space, e.g.
                            // "Eps 5: Pilot" gives "5". Anchors without them are dropped.
                            val episodeNo = title.findGroup("Eps\\s?(\\d+)", 1)
                            if (episodeNo.isNotEmpty()) {
                                episodes.add(
                                    Episode(
                                        eid,
                                        episodeNo,
                                        season = seasonNumber.toInt(), episode = episodeNo.toInt()
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                ExceptionLogger.report(e)
            }
            return episodes
        }
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {

        //Movie year is already assigned in search
        try {
            // Only series fetch the details page. A page without the pattern overwrites the year
            // with an empty string.
            if (!anime.singleAnime) {

                val pResponse = HtmlParser.parse(
                    ResponseDecoder.executeToString(
                        Cineb.instance
                            .details(anime.id)
                    )
                )

                val text = pResponse.select("div.row-line").text()
                // Skips any non-digits after "Released" and keeps the next four digits, e.g.
                // "Released: 2021-05-01" gives "2021".
                anime.year = text.findGroup("Released[^\\d]+(\\d{4})", 1)
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }

        return anime
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        try {
            // Movies list servers by slug and anime id, and series list them by episode id, so one
            // anchor loop handles both pages.
            val linkResponse = HtmlParser.parse(
                if (anime.singleAnime) ResponseDecoder.executeToString(
                    Cineb.instance
                        .movieServers(
                            anime.slug,
                            anime.id
                        )
                )
                else ResponseDecoder.executeToString(
                    Cineb.instance
                        .episodeServers(episode.id, anime.id)
                )
            )

            linkResponse.select("a").forEach { server ->
                try {
                    // Movie servers carry data-linkid and a relative href, which is made absolute.
                    // Episode servers carry data-id, which is sent with the anime id.
                    val linkCall = if (anime.singleAnime) {
                        val id = server.attr("data-linkid")
                        val url = Cineb.baseUrl + server.attr("href")
                        Cineb.instance
                            .movieLink(id, url)
                    } else {
                        val id = server.attr("data-id")
                        Cineb.instance
                            .episodeLink(id, anime.id)
                    }

                    val linkResult = JSONObject(
                        ResponseDecoder.executeToString(
                            linkCall
                        )
                    )

                    // getString throws when "link" is missing; that server is skipped and the rest
                    // still run.
                    val url = linkResult.getString("link")
                    val label = "[${getSource().animeSourceCode}][${url.extractHostName()}]"
                    // Each resolved server is emitted at once as a one-item embed list, so links
                    // arrive as they are found.
                    emitter.onNext(listOf(LinkPlay(url, label, isEmbed = true)))
                } catch (e: Exception) {
                    ExceptionLogger.report(e)
                }
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
    }

}
