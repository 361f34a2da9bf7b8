/*
 * Scrapes the site's HTML for the SITE_123MOVIES source through calls built by
 * Site_123movies.instance.api(). search turns result anchors into Anime records, and
 * fetchAnimeDetails fills in the year. fetchEpisodes and emitEpisodeLinks load the same watch
 * page: the first reads episode anchors, the second reads server tabs. For each server tab,
 * emitServerLinks asks an ajax endpoint for the player target and emits embed LinkPlay items,
 * expanding some hosts into their mirror lists. Each method reports exceptions and returns or
 * emits whatever it gathered before the failure.
 */
package xyz.dalmeno.gomovies.api.site_123movies

import io.reactivex.ObservableEmitter

import org.json.JSONObject

import unnamed.Anime
import unnamed.Episode
import unnamed.ExceptionLogger
import unnamed.HtmlParser
import unnamed.HttpUtils
import unnamed.RegexUtils
import unnamed.Site_123movies
import unnamed.searchTitle

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class Site_123moviesLoader : Loader() {
    override val source: AnimeSource
        get() = AnimeSource.SITE_123MOVIES
    /**
     * Mutates and returns the same Anime; on failure it comes back unchanged.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            // Details load only when isSingleAnime is false.
            if (!anime.isSingleAnime) {
                val call = Site_123movies.instance.api().loadDetail(anime.id)
                val doc = HtmlParser.parse(HttpUtils.executeToString(call))
                val year = doc.select("span[itemprop=dateCreated]").text()
                // Keeps the first four-digit run, e.g. "Released 2019-05-01" gives "2019".
                anime.year = RegexUtils.findFirstMatch(year, "\\d{4}")
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // The path segment is "movies" or "series" depending on isSingleAnime; fetchEpisodes
            // builds the same call.
            val call = Site_123movies.instance.api().loadWatchPage(
                anime.slug,
                if (anime.isSingleAnime) "movies" else "series",
                anime.id
            )
            val doc = HtmlParser.parse(HttpUtils.executeToString(call))
            // Each span.tab is one server, and its data-name picks the ajax endpoint; this method
            // never completes the emitter itself.
            doc.select("span.tabs").select("span.tab").forEach {
                val serverCode = it.attr("data-name")
                emitServerLinks(episode, serverCode, emitter)
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
    }
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = mutableListOf<Episode>()
        try {
            val call = Site_123movies.instance.api().loadWatchPage(
                anime.slug,
                if (anime.isSingleAnime) "movies" else "series",
                anime.id
            )
            val doc = HtmlParser.parse(HttpUtils.executeToString(call))
            doc.select("ul.episodes").select("a").forEach {
                val id = it.attr("data-id")
                val episodeNumber = it.text()
                // Skips leading zeros: "Episode 05" gives "5", "Ep 10" gives "10"; episodes keep
                // page order.
                val regexNumber = RegexUtils.findFirstMatch(episodeNumber, "[1-9]\\d*")
                episodes.add(Episode(id, regexNumber))
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
        return episodes
    }

    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val animes = ArrayList<Anime>()
        try {
            val call = Site_123movies.instance.api().search(
                keyword.lowercase()
                    .replace(" ", "+")
            )
            HtmlParser.parse(HttpUtils.executeToString(call)).select("a").forEach {
                // The id is the full URL, base plus href.
                val id = Site_123movies.instance.baseUrl() + it.attr("href")
                val isMovie =
                    !id.contains("/tv/")
                // Group 2 is the path part after the type, e.g. ".../movie/inception-123" gives
                // "inception-123".
                val quickSlug = RegexUtils.findGroup(id, "\\/(tv|movie)\\/([^\\/]+)", 2)
                var title = it.select("h3.film-name").text()
                val yearString = it.select("div.film-infor").text()
                val year = RegexUtils.findFirstMatch(yearString, "\\d{4}")
                // A trailing year is stripped only from titles longer than four characters: "Dune
                // 2021" becomes "Dune", while "1917" stays intact.
                if (title.length > 4)
                    title = title.replace("\\d{4}$".toRegex(), "").trim()
                animes.add(
                    Anime(
                        id,
                        title,
                        "",
                        isMovie,
                        "",
                    year= year,
                    slug = quickSlug,
                    animeSource = source,
                 )
                )
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
        return animes
    }
    fun emitServerLinks(episode: Episode, serverCode: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            var link: String
            val lSiteHost = Site_123movies.instance
            val remoteApi = lSiteHost.api()
            // The current time in milliseconds is appended, so every request URL differs.
            val uri = "${lSiteHost.baseUrl()}/ajax/ep/${episode.id}/${serverCode}?_${System.currentTimeMillis()}"
            // The cast throws if the body is not a JSONObject; the catch reports it, and this
            // server then adds no links.
            val episodeTarget = remoteApi.load(uri).execute().body() as JSONObject
            var lPlayerRawLink = episodeTarget.getString("target").replace("^\\/\\/".toRegex(), "https://")
            // For these hosts the embed itself is emitted first; then its page is fetched with
            // episode.link as the second argument, and each li.linkserver mirror is emitted in
            // turn.
            if (lPlayerRawLink.contains("vidnext|vidembed|membed|goload".toRegex())) {
                emitter.onNext(
                    listOf(
                        LinkPlay(
                            linkOriginal = lPlayerRawLink,
                            label = "[${source.getAnimeSourceCode()}][${RegexUtils.getHost(lPlayerRawLink)}]",
                            isEmbed =  true
                        )
                    )
                )
                val remoteContent = HttpUtils.executeToString(
                    remoteApi.load(lPlayerRawLink, episode.link)
                )
                val el = HtmlParser.parse(remoteContent).select("li.linkserver")
                    for (e in el){
                        link = e.attr("data-video").replace(
                            Regex("(\\?|#)(caption_1|c1_file|sub1|caption)=.+"),
                            ""
                        )
                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    linkOriginal = link,
                                    label = "[${source.getAnimeSourceCode()}][${RegexUtils.getHost(link)}]",
                                    isEmbed =  true
                                )
                            )
                        )
                }
            } else {
                // Any other host is emitted as one embed link.
                emitter.onNext(
                    listOf(
                        LinkPlay(
                            linkOriginal = lPlayerRawLink,
                            label = "[${source.getAnimeSourceCode()}][${RegexUtils.getHost(lPlayerRawLink)}]",
                            isEmbed =  true
                        )
                    )
                )
            }
        } catch (e: Exception) {
            ExceptionLogger.report(e)
        }
    }
    override fun sameTitle(
        raw: Anime,
        episodeIndex: Int,
        cur: Anime
    ): Boolean {
        val searchTitle = raw.searchTitle.lowercase()
        val otherTitle = cur.searchTitle.lowercase()
        // Only cur's title is checked for a "season N" marker.
        val sNum = RegexUtils.findFirstMatch(otherTitle, "season\\s(\\d+)")
        // A title with a season number matches only on the same season and the same bare title
        if (sNum.isNotEmpty()) {
            // For "show season 2", otherSNum is 2 and otherBTitle is "show".
            val otherSNum = RegexUtils.findGroup(otherTitle, "season\\s(\\d+)", 1).toInt()
            val otherBTitle = otherTitle.replace(Regex("season\\s(\\d+)"),"").trim()
            // Nothing in this method catches errors, so an episodeIndex outside raw.episodes
            // throws to the caller.
            val episodeSNum = raw.episodes[episodeIndex].season
            ExceptionLogger.debug("123MOVIES", "$otherSNum $episodeSNum $otherBTitle $searchTitle")
            return if (otherSNum != episodeSNum || searchTitle != otherBTitle) {
                false
            } else true
        }
        // Titles without a season marker fall back to the Loader's default comparison.
        return super.sameTitle(raw, episodeIndex, cur)
    }
}
