/*
 * Scrapes the SERIES9 site for the Loader pipeline. search turns the HTML returned by the suggest
 * API into Anime entries, fetchAnimeDetails fills in the year and the episode list from the
 * title's page, and emitEpisodeLinks pushes embed links to an emitter. fetchEpisodes only returns
 * the episodes the anime already holds. Every failure is logged and swallowed, so callers get an
 * empty list, an unchanged anime or fewer links instead of an exception.
 */
package unnamed

import org.json.JSONObject

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class Series9Loader : Loader() {

    override val source: AnimeSource get() {
        return AnimeSource.SERIES9
    }

    /**
     * When only one side is a single title, the episode's season must equal the number after
     * Season in cur's title, and the titles must match ignoring case once the "- Season N" suffix
     * is removed. For example, cur "Show - Season 2" matches raw "show" for a season-2 episode.
     * episodeIndex must be a valid index into raw.episodes.
     */
    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        if (raw.isSingleAnime == cur.isSingleAnime) {
            return super.sameTitle(raw, episodeIndex, cur)
        }
        val season = raw.episodes.get(episodeIndex).season
        val animeSeason = cur.title.matchGroup("Season\\s?(\\d+)", 1)
        val animeTitle = cur.title.replace("-\\s?Season\\s?\\d+".toRegex(), "").trim()
        if (animeSeason.isNotEmpty() && animeSeason.toInt() == season) {
            return raw.title.lowercase() == animeTitle.lowercase()
        }
        return false
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        return anime.episodes
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val doc = HtmlParser.parse(HttpUtils.executeToString(
                    Series9Api.instance.service.getPage(anime.id)))
            val movieInfo = doc.select("div.mvic-info")
            anime.year = movieInfo.text().matchFirst("\\d{4}")

            val episodes = ArrayList<Episode>()
            val servers = doc.select("div.le-server")
            for (a in servers.select("a")) {
                val url = a.attr("player-data")
                val name = a.text()
                // The regex takes the first run of digits that does not start with zero, e.g.
                // "Episode 07" gives "7".
                val index = name.matchFirst("[1-9]\\d*")
                episodes.add(Episode(url, index))
            }
            // The list is replaced only if the whole page was parsed, so an earlier failure leaves
            // the previous episodes in place.
            anime.episodes = episodes
        } catch (e: Exception) {
            Logger.log(e)
        }
        return anime
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): MutableList<Anime> {
        val animes = ArrayList<Anime>()
        try {
            val results = Series9SearchApi.getApi().searchSuggest(keyword, Series9Api.instance.baseUrl, Series9Api.instance.baseUrl).execute().body()
            // The content field of the JSON response holds an HTML fragment. A null body makes the
            // !! throw, and the catch then returns an empty list.
            val doc = HtmlParser.parse((results as JSONObject?)!!.getString("content"))
            val elements = doc.select("a.ss-title")
            for (e in elements) {
                val link = e.attr("href")
                val title = e.text()
                val isSingle = !title.contains("Season")
                animes.add(Anime(link, title, "", isSingle, "", animeSource = getSource()))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return animes
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            var epUrl = episode.url
            // Cuts off a subtitle parameter and everything after it only when it directly follows
            // ? or #. So "x.php?sub1=a" becomes "x.php", but "x.php?id=1&sub1=a" stays as it is.
            epUrl = epUrl.replace("(\\?|#)(caption_1|c1_file|sub1|caption)=.+".toRegex(), "")
            // The stripped link is emitted before the page is fetched, so it still reaches the
            // emitter if the fetch fails. Each mirror found on the page is then sent as its own
            // one-item list.
            if (episode.url.contains("streaming.php")) {
                emitter.onNext(listOf(LinkPlay(epUrl,
                        "[" + getSource().animeSourceCode + "][" + epUrl.hostName() + "]", isEmbed = true)))
                val doc = HtmlParser.parse(HttpUtils.executeToString(
                        Series9Api.instance.service.getPage(epUrl, episode.referer)))
                val videos = doc.select("li.linkserver")
                for (v in videos) {
                    var url = v.attr("data-video")
                    url = url.replace("(\\?|#)(caption_1|c1_file|sub1|caption)=.+".toRegex(), "")
                    emitter.onNext(listOf(LinkPlay(url,
                            "[" + getSource().animeSourceCode + "][" + url.hostName() + "]", isEmbed = true)))
                }
            } else {
                emitter.onNext(listOf(LinkPlay(epUrl,
                        "[" + getSource().animeSourceCode + "][" + epUrl.hostName() + "]", isEmbed = true)))
            }

        } catch (e: Exception) {
            Logger.log(e)
        }
    }

}

/** The regex helpers under the names the SERIES9 loader calls them by. */
private fun String.matchGroup(regex: String, group: Int) = findGroup(regex, group)

private fun String.matchFirst(regex: String) = findFirstMatch(regex)

private fun String.hostName() = extractHostName()
