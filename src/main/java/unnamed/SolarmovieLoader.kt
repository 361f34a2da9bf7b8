/*
 * Loads movie and series data from the Solarmovie service. search builds Anime entries from result
 * HTML, and fetchAnimeDetails fills year and country from JSON and sets urlLoadEpisode, which
 * fetchEpisodes must have before it requests the episode list. emitEpisodeLinks turns an episode
 * URL into embed links pushed to the emitter. Each network step catches and logs any exception and
 * keeps whatever was gathered before it. sameTitle and sameId refine the base matching with season
 * numbers and country.
 */
package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class SolarmovieLoader : Loader() {
    override val source: AnimeSource = AnimeSource.SOLARMOVIE

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            // The slug set by search is the service's data-id; a missing "data", "release" or
            // "country" key throws, so the anime may come back only partly updated.
            val json = JSONObject(HttpUtils.executeToString(SolarmovieService.ServiceUrls.service().detail(anime.slug)))
                .getJSONObject("data")
            anime.year = json.getString("release")
            anime.country = json.getString("country")
            // fetchEpisodes passes this value together with the id to detail(), so it has to be
            // set before episodes are fetched.
            anime.urlLoadEpisode = anime.id + "watching"
        } catch (e: Exception) {
            Logger.log(e)
        }
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        val url = episode.url
        // Only streaming.php pages have their server list expanded; any other URL becomes one
        // embed link labelled with the source code and host name.
        if (url.contains("streaming.php")) {
            emitServerLinks(url, emitter)
        } else {
            emitter.onNext(
                LinkPlayFactory.wrap(LinkPlay(
                    url,
                    "[" + getSource().animeSourceCode + "][" + RegexUtil.extractHostName(url) + "]",
                    isEmbed = true)))
        }
    }

    override fun fetchEpisodes(
        anime: Anime,
        lookingSeason: Int
    ): List<Episode> {
        val episodes: MutableList<Episode> = ArrayList()
        try {
            val doc = HtmlParser.parse(HttpUtils.executeToString(
                    SolarmovieService.ServiceUrls.service().detail(
                        anime.urlLoadEpisode,
                        anime.id)))
            // Each anchor becomes an episode whose URL is its data-file attribute, with the number
            // taken from the title, e.g. "Episode 3" gives "3".
            doc.select("div.les-content").select("a").iterator().forEach {
                val title = it.attr("title")
                val number = RegexUtil.findGroup(title, "Episode\\s?(\\d+)", 1)
                val file = it.attr("data-file")
                episodes.add(Episode(file, number))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return episodes
    }

    override fun search(keyword: String,
                        year: String,
                        lookingSeason: Int, imdbId: String
    ): List<Anime> {
        val animes: MutableList<Anime> = ArrayList()
        try {
            val html = HttpUtils.executeToString(
                SolarmovieService.ServiceUrls.service().search(keyword))
            val doc = HtmlParser.parse(html)
            val items = doc.select("div.ml-item").select("a")
            items.iterator().forEach {
                // The slug stores data-id for later detail calls, and any URL whose path contains
                // "/movie/" is treated as a movie rather than a series.
                val itemUrl = SolarmovieService.ServiceUrls.baseUrl() +
                    it.selectFirst("a").attr("href")
                val movieId = it.attr("data-id")
                val title = it.select("h2").text()
                val isMovie = itemUrl.contains("/movie/")
                val anime = Anime(itemUrl, title, "", isMovie, "",
                    slug = movieId, animeSource = getSource())
                animes.add(anime)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return animes
    }

    fun emitServerLinks(url: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // The streaming.php URL itself is emitted first, so one link reaches the emitter even
            // if fetching the server page fails.
            emitter.onNext(
                LinkPlayFactory.wrap(LinkPlay(
                    url,
                    "[" + getSource().animeSourceCode + "][" + RegexUtil.extractHostName(url) + "]",
                    isEmbed = true)))
            val doc = HtmlParser.parse(HttpUtils.executeToString(
                    SolarmovieService.ServiceUrls.service().servers(url)))
            doc.select("li.linkserver").iterator().forEach {
                var link = it.attr("data-video")
                link = link.replace("\\?.+".toRegex(), "")
                if (link.length > 0) {
                    emitter.onNext(
                        LinkPlayFactory.wrap(LinkPlay(link,
                            "[" + getSource().animeSourceCode + "][" + RegexUtil.extractHostName(link) + "]",
                            isEmbed = true)))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        // Single entries have no seasons, so only the base comparison applies.
        if (raw.isSingleAnime) {
            return super.sameTitle(raw, episodeIndex, cur)
        }
        // A series result matches when its "Season N" equals the episode's season and the base titles are equal
        val season = RegexUtil.findGroup(cur.title, "Season\\s?(\\d+)", 1)
        // Season text is converted only when found; a title without "Season N" falls back to the
        // base comparison.
        return if (season.length > 0 && season.toInt() == raw.episodes[episodeIndex].number) {
            // For example, "Show - Season 2" becomes "show", which matches a raw title "Show".
            val rawTitle = cur.title.replace("\\s?-\\s?Season.+".toRegex(), "").trim().lowercase()
            rawTitle == raw.title.lowercase()
        } else {
            super.sameTitle(raw, episodeIndex, cur)
        }
    }

    /**
     * Country matching is case-insensitive containment, so a raw country "United States, Canada"
     * matches a result country "canada".
     */
    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        // Matching ids settle it; otherwise the countries must match, and a missing one does not.
        return super.sameId(raw, episodeIndex, cur) || (cur.country != null &&
            raw.country?.lowercase()?.contains(cur.country!!.lowercase()) == true)
    }
}
