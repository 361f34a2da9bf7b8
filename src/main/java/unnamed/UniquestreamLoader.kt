/*
 * Finds stream links for a title by building page URLs from the title and scraping the site's
 * HTML. search builds one candidate from the keyword and year without sending a request.
 * fetchEpisodes reads the show page and keeps only the episodes of the requested season.
 * emitEpisodeLinks posts each player option to the site's ajax endpoint and passes every embed URL
 * to extractLinks, which pulls an HLS URL from the embed page and emits it. Errors are logged and
 * swallowed, so callers get empty or partial results instead of exceptions.
 */
package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

internal class UniquestreamLoader : Loader() {
    override val source = AnimeSource.UNIQUESTREAM

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        // The slug lowercases the keyword, removes apostrophes, hyphens, question marks and
        // exclamation marks, turns spaces into hyphens and appends the year. For example,
        // "Spider-Man: No Way Home" with 2021 gives "spiderman:-no-way-home-2021".
        val id = keyword
            .lowercase()
            .replace("'|-|\\?|!".toRegex(), "")
            .replace(" ", "-") + "-$year"
        // Season 0 means a movie and selects the movies path instead of tvshows.
        val isMovie = lookingSeason == 0
        val animeLink = if (isMovie) {
            "${Uniquestream.baseUrl}/movies/$id/"
        } else {
            "${Uniquestream.baseUrl}/tvshows/$id/"
        }
        animeList.add(
            Anime(
                animeLink,
                keyword,
                "",
                isMovie,
                "",
                year = year,
                imdbId = imdbId,
                animeSource = source
            )
        )
        // Always holds exactly one entry; no request is made, so the URL is not checked here.
        return animeList
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        // nothing
        return anime
    }

    /**
     * Both checks accept every candidate, and this one ignores its arguments.
     */
    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime) = true

    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime) = true

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = ArrayList<Episode>()
        // One try covers the whole loop, so a failure on any item drops it and all later items but
        // keeps the episodes already added.
        try {
            // A single title yields one episode whose id is the title page URL itself.
            if (anime.isSingleAnime) {
                episodes.add(Episode(anime.id, ""))
            } else {
                val document =
                    HtmlParser
                        .parse(
                            HttpUtils.executeToString(Uniquestream.instance.getUrlWithReferer(anime.id))
                        )
                val btnWatchNow = document.select("ul.episodios").select("li")
                for (i in btnWatchNow) {
                    val data = i.select("div.numerando").text()
                    // Text like "2 - 5" gives season 2 and episode 5. If the pattern is missing,
                    // both fall back to 0.
                    val currentSeason = RegexUtils.findGroup(data, "(\\d+)\\s?-\\s?(\\d+)", 1, "0").toInt()
                    if (currentSeason == lookingSeason) {
                        val currentEpisode = RegexUtils.findGroup(data, "(\\d+)\\s?-\\s?(\\d+)", 2, "0")
                        val url = i.selectFirst("a").attr("href")
                        episodes.add(
                            Episode(
                                id = url, title = currentEpisode,
                                season = currentSeason,
                                episode = currentEpisode.toInt(),
                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Logger.logError(e)
        }
        return episodes
    }

    override fun emitEpisodeLinks(
        episode: Episode, anime: Anime,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        try {
            val document =
                HtmlParser
                    .parse(
                        HttpUtils.executeToString(Uniquestream.instance.getUrlWithReferer(episode.url, anime.id))
                    )
            val playerMap = document.select("li.dooplay_player_option")
            for (i in playerMap) {
                Logger.log("UNIQUESTREAM", "$i")
                val nume = i.attr("data-nume")
                val id = i.attr("data-post")
                val type = i.attr("data-type")
                // Only options whose data-nume is all digits, including an empty value, are
                // requested.
                if (nume.matches("\\d*".toRegex())) {
                    val body = "action=doo_player_ajax&post=$id&nume=$nume&type=$type".toRequestBody()
                    val doc =
                        JSONObject(HttpUtils.executeToString(Uniquestream.instance.ajaxPlayer(body, episode.url)))
                    // Embed URLs that start with "//" get an https: prefix.
                    val link = doc.getString("embed_url").replace("^\\/\\/".toRegex(), "https://")
                    // Each option emits its own batch, so the emitter can be called several times
                    // for one episode.
                    extractLinks(link, episode.url, emitter)
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    fun extractLinks(
        url: String, refer: String,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        val links = ArrayList<LinkPlay>()
        try {
            // The referer is the episode page's base URL with a trailing slash.
            val txt = HttpUtils.executeToString(Uniquestream.instance.getUrlWithReferer(url, RegexUtils.extractBaseUrl(refer) + "/"))
            // Takes the single-quoted value that follows "let url" in the embed page.
            val match = RegexUtils.extractGroup(txt, "let\\surl[^']+'([^']+)", 1)
            links.add(
                LinkPlay(
                    match,
                    "[${source.animeSourceCode}][Hls]",
                    720,
                    referer = url
                )
            )
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // Emits even when extraction failed; in that case the list is empty.
        emitter.onNext(links)
    }
}
