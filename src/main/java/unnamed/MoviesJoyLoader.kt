package unnamed

import java.util.Locale
import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

/**
 * The site has CINEB's theme, so it is read as CinebLoader reads that site; failures are logged
 * and callers get whatever was parsed before the error.
 */
class MoviesJoyLoader : Loader() {
    override val source: AnimeSource get() = AnimeSource.MOVIESJOY

    override fun fetchAnimeDetails(anime: Anime): Anime {
        // A film's year comes with the search; a series' is read from its page.
        try {
            if (!anime.singleAnime) {
                val text = HtmlParser.parse(HttpUtils.executeToString(MoviesJoy.instance.details(anime.id)))
                    .select("div.row-line").text()
                anime.year = text.findGroup("Released[^\\d]+(\\d{4})", 1)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return anime
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val list = mutableListOf<Anime>()
        try {
            val doc = HtmlParser.parse(HttpUtils.executeToString(MoviesJoy.instance.search(keyword.lowercase(Locale.ROOT))))
            for (element in doc.select("a")) {
                val url = MoviesJoy.baseUrl + element.attr("href")
                val title = element.selectFirst("h3.film-name")?.text() ?: continue
                val info = element.select("div.film-infor").text()
                // The title's number is the digits that end its link, e.g. "/movie/watch-x-1234".
                list.add(
                    Anime(
                        url, title, "", info.lowercase(Locale.ROOT).contains("movie"), "",
                        year = info.findFirstMatch("\\d{4}"),
                        animeSource = source,
                        slug = url.findFirstMatch("\\d+$")
                    )
                )
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return list
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        // A film is one episode; its servers are asked for by the title's number.
        if (anime.singleAnime) return listOf(Episode(anime.id, ""))
        val episodes = ArrayList<Episode>()
        try {
            val seasons = HtmlParser.parse(HttpUtils.executeToString(MoviesJoy.instance.seasons(anime.slug, anime.id)))
            for (season in seasons.select("a.ss-item")) {
                val seasonNumber = season.text().findFirstMatch("[1-9]\\d*")
                if (seasonNumber.isEmpty() || seasonNumber.toInt() != lookingSeason) continue
                val list = HtmlParser.parse(HttpUtils.executeToString(MoviesJoy.instance.episodes(season.attr("data-id"), anime.id)))
                for (e in list.select("a")) {
                    // "Eps 5" or "Eps5" gives 5; other links are not episodes.
                    val episodeNo = e.text().findGroup("Eps\\s?(\\d+)", 1)
                    if (episodeNo.isNotEmpty()) {
                        episodes.add(Episode(e.attr("data-id"), episodeNo, season = seasonNumber.toInt(), episode = episodeNo.toInt()))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return episodes
    }

    /** Emits each server's embed page on its own, as an embed for its host's resolver. */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val servers = HtmlParser.parse(HttpUtils.executeToString(
                if (anime.singleAnime) MoviesJoy.instance.movieServers(anime.slug, anime.id)
                else MoviesJoy.instance.episodeServers(episode.id, anime.id)
            ))
            for (server in servers.select("a")) {
                val call = if (anime.singleAnime) {
                    MoviesJoy.instance.link(server.attr("data-linkid"), MoviesJoy.baseUrl + server.attr("href"))
                } else {
                    MoviesJoy.instance.link(server.attr("data-id"), anime.id)
                }
                val url = JSONObject(HttpUtils.executeToString(call)).getString("link")
                val label = "[${source.animeSourceCode}][${url.extractHostName()}]"
                emitter.onNext(listOf(LinkPlay(url, label, isEmbed = true)))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }
}
