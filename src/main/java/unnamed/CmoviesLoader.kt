/*
 * Scrapes a movie site: search reads an HTML fragment inside a JSON reply and turns it into Anime
 * entries, and fetchAnimeDetails loads a title's page to set its year, country and episode list.
 * emitEpisodeLinks then pushes playable links for one episode to an emitter. fetchEpisodes only
 * returns the list that fetchAnimeDetails stored on the Anime, so details must be fetched first.
 * sameTitle and sameId add season-number and country checks on top of the base-class matching.
 * Network and parse errors are logged and swallowed, so callers get an empty or partly filled
 * result instead of an exception.
 */
package unnamed

import java.util.regex.Pattern
import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class CmoviesLoader : Loader() {

    override val source: AnimeSource get() = AnimeSource.CMOVIES

    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val result = mutableListOf<Anime>()
        try {
            // The site expects plus signs for spaces, so "iron man" is sent as "iron+man".
            val kw = keyword.replace(" ", "+")
            val url = CmoviesApi.instance.search(kw)
            // A null body leaves content null through the safe call instead of throwing here.
            val json = url.execute().body() as JSONObject?
            val content = json?.getString("content")
            val doc = HtmlParser.parse(content)
            doc.select("div.ml-item").forEach {
                val href = it.selectFirst("a").attr("href")
                val title = it.selectFirst("h2").text()
                val info = it.select("div.jt-info").text()
                // This local shadows the year parameter and holds whatever extractYear finds in
                // the result's info text.
                val year = extractYear(info)
                result.add(
                    Anime(
                        href,
                        title,
                        "",
                        true,
                        "",
                        animeSource = getSource(),
                        year = year
                    )
                )
            }

        } catch (e: Exception) {
            // Any failure, such as an item without an "a" or "h2" element, ends the loop, but
            // entries added before it are still returned.
            Logger.log(e)
        }
        return result
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val body =
                Cmovies.instance.page(anime.id).executeToString()
            val doc = HtmlParser.parse(body)
            // The flag is true when a server list has an li with id 0, and it picks which of the
            // two episode-reading branches below runs.
            anime.singleAnime = doc.select("ul.server-list-item")
                .select("li#0")
                .isNotEmpty()
            val s = doc.select("ul.server-list-item")
                .select("li#0")
            Logger.log("CMOVIES", "$s")
            var str = doc.select("div.mvici-right").text()
            // Takes the first four-digit number after "Release", so "Release: 2019-05-01" gives
            // "2019".
            anime.year = str.findGroup("Release[^\\d]+(\\d{4})", 1)
            val episodes = mutableListOf<Episode>()
            if (anime.singleAnime) {
                // For a single title, every data-video attribute in the whole serialized document
                // becomes an episode with an empty name.
                val p = Pattern.compile("data-video=\"([^\"]+)")
                val m = p.matcher(doc.toString())
                while (m.find()) {
                    var url = m.group(1).replace(Regex("^\\/\\/"), "https://")
                    episodes.add(Episode(url,""))
                }
            } else {
                // For a series, each anchor in the server list becomes one episode, named from
                // episode-data and pointing at player-data.
                doc.select("ul.server-list-item")
                    .select("a").forEach {
                        val name = it.attr("episode-data")
                        var url = it.attr("player-data").replace(Regex("^\\/\\/"), "https://")
                        episodes.add(Episode(url, name))
                    }
            }
            anime.episodes = episodes
            str = doc.select("div.mvici-left").html()
            // Reads the quoted title text that follows a /country/ link in the left block's HTML.
            anime.country = str.findGroup("\\/country\\/.+title[^\"]+\"([^\"]+)", 1)
        } catch (e: Exception) {
            Logger.log(e)
        }
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        return anime.episodes
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>
    ) {
        // Links to streaming.php pages are expanded by emitLinks into one link per server. Any
        // other URL is emitted as a single embed link.
        if (episode.url.contains("streaming.php")) {
            emitLinks(episode.url,emitter)
        } else {
            emitter.onNext(
                listOf(
                    LinkPlay(
                        linkOriginal = episode.url,
                        label = "[${getSource().animeSourceCode}][${extractHostName(episode.url)}]",
                        isEmbed = true
                    )
                )
            )
        }
    }

    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        if (raw.singleAnime) {
            return super.sameTitle(raw, episodeIndex, cur)
        }
        // A title like "Show - Season 2" yields "2", which is compared with the number of the
        // episode at episodeIndex. The suffix is then stripped, leaving "Show".
        val season = cur.title.findGroup("Season\\s?(\\d+)", 1)
        if (season.isNotEmpty() && season.toInt() == raw.episodes[episodeIndex].number) {
            // Compare the titles without the "- Season N" suffix
            var title = cur.title
            title = title.replace(Regex("\\s?-\\s?Season.+"),"").trim()
            return title.lowercase() == raw.title.lowercase()
        }
        return super.sameTitle(raw, episodeIndex, cur)
    }

    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        val country1 = raw.country
        val country2 = cur.country
        if (country1.isNullOrEmpty() || country2.isNullOrEmpty()) {
            return super.sameId(raw, episodeIndex, cur)
        }
        // The check is one-way and ignores case: raw's country must contain cur's, so "United
        // States, Canada" matches "canada".
        return country1.lowercase().contains(country2.lowercase())
    }

    /**
     * Emits the page URL itself first, then loads that page and emits one more link for each
     * server entry. Every link goes out in its own onNext call, so links sent before a failure
     * stay delivered.
     */
    fun emitLinks(url: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            emitter.onNext(
                listOf(
                    LinkPlay(
                        linkOriginal = url,
                        label = "[${getSource().animeSourceCode}][${extractHostName(url)}]",
                        isEmbed = true
                    )
                )
            )
            val doc = HtmlParser.parse(
                Cmovies.instance.page(url)
                    .executeToString()
            )
            val servers = doc.select("li.linkserver")
            servers.forEach {
                val streamUrl = it.attr("data-video").replace(Regex("\\?.+"),"")
                if (streamUrl.isNotEmpty()) {
                    emitter.onNext(
                        listOf(
                            LinkPlay(
                                linkOriginal = streamUrl,
                                label = "[${getSource().animeSourceCode}][${extractHostName(streamUrl)}]",
                                isEmbed = true
                            )
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }
}
