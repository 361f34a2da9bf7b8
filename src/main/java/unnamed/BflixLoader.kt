/*
 * Scrapes a film site's HTML pages to implement the loader's four steps: searching, listing
 * episodes, emitting playable links and filling in the release year. Each step builds a request
 * with Bflix.instance, fetches it as text through HttpUtils, parses it with HtmlParser and reads
 * elements by CSS selector. Values carry between steps: search stores the digits from each result
 * link as slug, fetchEpisodes reuses slug for movies and uses it with the id to look up seasons,
 * and emitEpisodeLinks resolves the episode id into servers. Exceptions are logged rather than
 * thrown, so callers get whatever was collected before the failure.
 */
package unnamed

import java.util.Locale

import org.json.JSONObject

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class BflixLoader : Loader() {
    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val ret = mutableListOf<Anime>()

        try {
            // The keyword is lowercased and its spaces become hyphens before the request, so "Star
            // Wars" is sent as "star-wars".
            val jsoupDoc = HtmlParser.parse(
                HttpUtils.executeToString(
                Bflix.instance
                    .search(keyword.lowercase(Locale.ROOT).replace(" ", "-")))
            )
            val elms = jsoupDoc.select("div.film-detail")
            for (idx in 0 until elms.size) {
                val elm = elms[idx]
                Logger.log("BFLIX", elm.toString())
                // A card with no anchor makes this line throw; the outer catch then ends the loop,
                // keeping earlier cards and dropping the rest.
                val link = Bflix.baseUrl + elm.selectFirst("a").attr("href")
                val name = elm.select("h2.film-name").text()
                val infStr = elm.select("div.fd-infor").text()
                val year = RegexUtil.extractYear(infStr)
                val type = elm.select("span.fdi-type").text()
                // Only a type label containing "Movie" marks a movie; any other label, including
                // an empty one, is treated as a series.
                val isMovie = type.contains("Movie")
                // The digits after a hyphen in the link become the slug, which fetchEpisodes later
                // uses as the movie's episode id and as the season lookup key.
                val eid = RegexUtil.extractGroup(link, "-(\\d+)", 1)
                ret.add(
                    Anime(
                    link,
                    name,
                    "",
                    isMovie,
                    "",
                    slug = eid,
                    year = year,
                    animeSource = getSource()
                )
                )
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return ret
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val ret = mutableListOf<Episode>()
        // A movie gets a single episode whose id is the slug, which emitEpisodeLinks passes to the
        // movie server request.
        if (anime.isMovie) {
            ret.add(Episode(id = anime.slug, title = ""))
        } else {
            try {
                val jsoupDoc = HtmlParser.parse(
                    HttpUtils.executeToString(
                    Bflix.instance
                        .seasons(anime.slug, anime.id)
                    )
                )
                val elms = jsoupDoc.select("div.slt-seasons-dropdown").select("a")
                for (e in elms) {
                    val title = e.text()
                    // The space is optional, so "Season 2" and "Season2" both give "2"; a title
                    // without the pattern gives "0".
                    val sidx =
                        RegexUtil.findGroup(input = title, regex = "Season\\s?(\\d+)", 1, "0")
                    // Only a season whose number equals lookingSeason is expanded, at one extra
                    // request each, so two entries with the same number both add their episodes.
                    if (sidx.toInt() == lookingSeason) {
                        val seasonId = e.attr("data-id")
                        val jsoupDoc = HtmlParser.parse(
                            HttpUtils.executeToString(
                            Bflix.instance
                                .episodes(seasonId, anime.id)
                            )
                        )
                        val elms = jsoupDoc.select("li.nav-item").select("a")
                        for (elm in elms) {
                            val episodeId = elm.attr("data-id")
                            val title = elm.text()
                            // "Eps 7" yields "7"; a title without the pattern yields "0", so such
                            // episodes all get number 0.
                            val episodeNumber = RegexUtil.findGroup(
                                input = title,
                                regex = "Eps\\s?(\\d+)",
                                1,
                                "0"
                            )
                            // A digit string too large for Int throws here, and the outer catch
                            // then ends the whole listing.
                            val eidx = Integer.parseInt(episodeNumber)
                            ret.add(
                                Episode(
                                    id = episodeId,
                                    season = lookingSeason,
                                    episode = eidx,
                                    title = episodeNumber
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        return ret
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>
    ) {
        try {
            // Movies and series ask different server endpoints, both keyed by the episode id and
            // the anime id.
            val jsoupDoc = HtmlParser.parse(
                HttpUtils.executeToString(if (anime.isMovie) Bflix.instance
                    .movieServers(episode.id, anime.id) else Bflix.instance.episodeServers(episode.id, anime.id))
            )
            // Each server costs one embed request; a failure on one skips only that server.
            val elms = jsoupDoc.select("li.nav-item").select("a")
            for (e in elms) {
                // This inner try means a failure on one server skips only that server, not the
                // rest of the list.
                try {
                    val linkId = e.attr("data-linkid")
                    val jsonStr =
                        HttpUtils.executeToString(Bflix.instance.embedLink(linkId, anime.id))
                    val jsonObj = JSONObject(jsonStr)
                    // Throws JSONException when "link" is absent; that server is skipped.
                    val url = jsonObj.getString("link")
                    // The label combines the source code and the link's host name, each in square
                    // brackets.
                    val source: String = "[" + this.getSource()
                        .animeSourceCode + "][" + RegexUtil.extractHostName(url) + "]"
                    // Each server is emitted as its own one-element list as soon as it resolves,
                    // so observers receive links one at a time.
                    emitter.onNext(
                        listOf(
                            LinkPlay(linkOriginal = url, label = source, isEmbed = true)
                        )
                    )
                } catch (ex: Exception) {
                    Logger.logException(ex)
                }
            }
        } catch (e: Exception) {
            // Reached when the server list itself cannot be fetched or parsed, in which case
            // nothing is emitted.
            Logger.logException(e)
        }
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val jsoupDoc = HtmlParser.parse(
                HttpUtils.executeToString(
                Bflix.instance.page(anime.id))
            )
            val elms = jsoupDoc.select("div.elements")
            val infoStr = elms.text();
            // Four digits must follow "Released" with no digit in between, so "Released:
            // 2019-03-02" gives "2019" but a day number written before the year prevents a match.
            anime.yearRelease = RegexUtil.extractGroup(input = infoStr, regex = "Released[^\\d]+(\\d{4})", 1)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // The passed instance is changed in place and returned, even when the fetch fails.
        return anime
    }

    override val source: AnimeSource get() {
        return AnimeSource.BFLIX
    }
}
