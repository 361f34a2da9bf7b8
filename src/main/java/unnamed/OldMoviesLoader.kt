/*
 * Scrapes a site's HTML for movie search results and playable links. search turns each article on
 * the results page into a single-entry Anime whose id is the article link. fetchEpisodes then
 * yields one Episode built from that id, and emitEpisodeLinks fetches the episode's link and emits
 * a LinkPlay for each qualifying anchor. Network and parse failures are logged and swallowed, so
 * callers get an empty or partial result rather than an exception.
 */
package unnamed

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class OldMoviesLoader : Loader() {
    override val source: AnimeSource get() {
        return AnimeSource.OLDMOVIES
    }

    /**
     * Each qualifying link is emitted as its own one-element list, and the emitter is not
     * completed here.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = OldMoviesApi.getService()
                .episode(episode.link)
                .execute()
                .body()!!
            val htmlContent = HtmlParser.parse(response.string())
                .select("a[href~=youtube]")
            for (element in htmlContent) {
                val html = element.toString()
                Logger.debug("OLDMOVIES", html)
                val title = element.selectFirst("img")
                    .attr("alt")
                    .lowercase()
                // An anchor counts only when its image alt text contains "play" in any letter
                // case.
                if (title.contains("play")) {
                    val linkEmbed = element.attr("href")
                    // The label is the source code and the link's host name, each in square
                    // brackets, such as "[code][host]".
                    val quality = "[${getSource().getAnimeSourceCode()}][${RegexUtils.extractHostName(linkEmbed)}]"
                    val linkPlay = LinkPlay(linkEmbed, quality, isEmbed = true)
                    emitter.onNext(listOf(linkPlay))
                }
            }
        } catch (exception: Exception) {
            Logger.exception(exception)
        }
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): MutableList<Episode> {
        val result: MutableList<Episode> = mutableListOf()
        result.add(Episode(anime.id, ""))
        return result
    }

    /**
     * The year, lookingSeason and imdbId parameters are ignored, and the keyword is lowercased
     * before the request.
     */
    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): MutableList<Anime> {
        val result: MutableList<Anime> = mutableListOf()
        try {
            val response = OldMoviesApi.getService()
                .search(keyword.lowercase())
                .execute()
                .body()!!
            val html = response.string()
            val htmlContent = HtmlParser.parse(html)
                .select("article")
            for (element in htmlContent) {
                val link = element.selectFirst("a").attr("href")
                val titleRaw = element.select("h1.entry-title").text()
                // The first run of four digits in the heading becomes the year, so "Title (1952)"
                // gives year "1952".
                val year = RegexUtils.findFirstMatch(titleRaw, "\\d{4}")
                // The greedy match removes everything from the first "(" to the last ")", then
                // trims, so "Title (1952)" becomes "Title".
                val title = titleRaw.replace("\\(.+\\)".toRegex(), "").trim()
                val anime = Anime(
                    id = link,
                    title = title,
                    thumb = "",
                    isSingleAnime = true,
                    score = "",
                    year = year,
                    animeSource = getSource()
                )
                result.add(anime)
            }
        } catch (exception: Exception) {
            Logger.exception(exception)
        }
        return result
    }
}
