/*
 * Scrapes a movie site through LosMoviesApi and HtmlParser. search builds Anime entries from
 * result tiles, fetchAnimeDetails fills in the year and an episode list, and emitEpisodeLinks
 * turns an episode into playable links. Each episode keeps in source a JavaScript snippet cut from
 * the page, a dec_ function plus a call on the hidden link code, which emitEpisodeLinks runs in
 * Duktape. Exceptions are logged and swallowed, so callers receive partial or empty results
 * instead.
 */
package unnamed

import com.squareup.duktape.Duktape
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.Locale

class LosMoviesLoader : Loader() {

    override val source: AnimeSource get() {
        return AnimeSource.LOSMOVIES
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val response = LosMoviesApi.instance.pageSync(anime.id).execute()
            val html = response.body()!!.string()
            val doc = HtmlParser.parse(html)

            val showInfo = doc.selectFirst("div.showEntityFullMovie")
            val yearText = showInfo!!.selectFirst("div.showRowRelease")!!.text()
            anime.year = RegexUtils.findFirstMatch(yearText, "\\d{4}")

            val episodes = mutableListOf<Episode>()

            if (anime.isSingleAnime) {
                val linkTrs = doc.select("tr.linkTr")
                for (linkTr in linkTrs) {
                    val serverLink = linkTr.selectFirst("span.serverLink") ?: continue
                    var serverId = serverLink.attr("id").replace("serverLink", "")
                    val isGroup = serverLink.attr("data-ag")
                    val serverName = serverLink.attr("data-server")
                    val linkId = linkTr.selectFirst("td.linkHiddenCode")!!.text()
                    val label = linkTr.selectFirst("td.linkHiddenFormat")!!.text()
                    // When data-ag does not contain "false", the decoder name is built from the
                    // server, season and serie attributes instead of the span id.
                    if (!isGroup.contains("false")) {
                        val hiddenInfo = linkTr.selectFirst("td.linkHiddenUrl")
                        serverId = serverName + "_" + hiddenInfo!!.attr("data-season") + "_" + hiddenInfo!!.attr("data-serie")
                    }
                    // Captures the page's "function dec_<serverId>" text up to its first closing
                    // brace; if nothing matches, source stays empty.
                    var decodeFunction = RegexUtils.findFirstMatch(html, "function\\sdec_" + serverId + "[^\\}]+\\}")

                    if (decodeFunction.isNotEmpty()) {
                        // Appends a call so that evaluating the snippet returns the decoded
                        // string: serverId "12" and linkId "abc" give the function text followed
                        // by dec_12("abc").
                        decodeFunction += "dec_" + serverId + "(\"" + linkId + "\")"
                    }
                    episodes.add(Episode(label, "").apply { source = decodeFunction })
                }
            } else {
                val seasons = doc.select("div.season")
                for (season in seasons) {
                    val seasonLabels = season.select("h3")
                    val linkTabs = season.select("table.tableLinks")

                    for ((i, seasonLabel) in seasonLabels.withIndex()) {
                        // Takes the numbers from the lowercased heading, e.g. "Season 2 Serie 5"
                        // gives "2" and "5"; headings missing either one are skipped.
                        val seasonName = RegexUtils.findGroup(seasonLabel.text().lowercase(Locale.ROOT), "season\\s?(\\d+)", 1)
                        val episodeName = RegexUtils.findGroup(seasonLabel.text().lowercase(Locale.ROOT), "serie\\s?(\\d+)", 1)
                        if (seasonName.isNotEmpty() && episodeName.isNotEmpty()) {
                            // Pairs the i-th h3 with the i-th links table in the same season div.
                            val linkTrs = linkTabs[i].select("tr.linkTr")
                            for (linkTr in linkTrs) {
                                val serverLink = linkTr.selectFirst("span.serverLink") ?: continue
                                var serverId = serverLink.attr("id").replace("serverLink", "")
                                val isGroup = serverLink.attr("data-ag")
                                // Unlike the single-movie branch, rows without data-ag are skipped
                                // here.
                                if (isGroup.isEmpty()) continue
                                val serverName = serverLink.attr("data-server")
                                val linkId = linkTr.selectFirst("td.linkHiddenCode")!!.text()
                                val label = linkTr.selectFirst("td.linkHiddenFormat")!!.text()
                                if (!isGroup.contains("false")) {
                                    val hiddenInfo = linkTr.selectFirst("td.linkHiddenUrl")
                                    serverId = serverName + "_" + hiddenInfo!!.attr("data-season") + "_" + hiddenInfo!!.attr("data-serie")
                                }
                                var decodeFunction = RegexUtils.findFirstMatch(html, "function\\sdec_" + serverId + "[^\\}]+\\}")
                                if (decodeFunction.isNotEmpty()) {
                                    decodeFunction += "dec_" + serverId + "(\"" + linkId + "\")"
                                }
                                // Both numbers matched \d+ above, so parseInt receives digits
                                // only.
                                episodes.add(Episode(label, episodeName, season = Integer.parseInt(seasonName), episode = Integer.parseInt(episodeName)).apply { source = decodeFunction })
                            }
                        }

                    }
                    Logger.log("LOSMOVIES", "" + seasonLabels.size + " " + linkTabs.size)

                }
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return anime
    }

    /**
     * Returns only what fetchAnimeDetails stored, so it must run first or this is null.
     */
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode>? {
        return anime.episodes
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            Logger.log("LOSMOVIES", episode.format)
            val source = episode.source!!
            Logger.log("LOSMOVIES", source)
            val duktape = Duktape.create()
            // use closes the engine after the single evaluation; the result is cast to String and
            // substituted for %s in the episode's format.
            val decoded = duktape.use { it.evaluate(episode.source!!) as String }
            val videoUrl = episode.format.replace("%s", decoded)
            // vidsrc URLs are pages listing further sources and are resolved through
            // loadSourceLinks; any other URL is emitted directly as an embed with the anime page
            // as referer.
            if (videoUrl.contains("vidsrc")) {
                loadSourceLinks(videoUrl, emitter)
            } else {
                val linkPlay = LinkPlay(videoUrl, "[${getSource().animeSourceCode}][${RegexUtils.extractHostName(videoUrl)}]", referer = anime.id, isEmbed = true)
                emitter.onNext(LinkPlayFactory.wrap(linkPlay))
            }


        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): MutableList<Anime>? {
        val result = ArrayList<Anime>()
        try {
            val response = LosMoviesApi.instance.search(keyword).execute()
            val html = response.body()!!.string()
            val doc = HtmlParser.parse(html)

            val showEntityMovies = doc.select("div.showEntityMovie")
            for (showEntityMovie in showEntityMovies) {
                // The id is the absolute page URL, which fetchAnimeDetails later requests and
                // emitEpisodeLinks passes as referer.
                val animeId = LosMoviesApi.baseUrl + showEntityMovie.selectFirst("div.showRowImage")!!.selectFirst("a")!!.attr("href")
                val title = showEntityMovie.selectFirst("h4.showRowName")!!.text()
                // A tile without div.movieTV is treated as a single movie, which selects the
                // branch used in fetchAnimeDetails.
                val isSingle = showEntityMovie.selectFirst("div.movieTV") == null
                val anime = Anime(animeId, title, "", isSingle, "", animeSource = getSource())
                result.add(anime)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return result
    }

    private fun loadStreamLink(baseUrl: String, hash: String, xr: LinkEmitter<List<LinkPlay>>) {
        try {
            val requestUrl = baseUrl + "/src/" + hash
            val response = LosMoviesApi.instance.pageSync(requestUrl, baseUrl).execute()
            // The raw response's request is the one that produced it after any redirects, so this
            // is the final URL.
            val standardUrl = response.raw().request.url.toUrl().toString()
            if (standardUrl.isNotEmpty()) {
                // On vidsrc.stream the body is read for the m3u8 URL after loadSource; for other
                // hosts the body is closed unread and the final URL is emitted as an embed.
                if (standardUrl.contains("vidsrc.stream")) {
                    val html = response.body()?.string()
                    val streamLink = html?.let { RegexUtils.findGroup(it, "loadSource[^\"]+\"(http.+m3u8)", 1) }
                    if (!streamLink.isNullOrEmpty()) {
                        val linkPlay = LinkPlay(streamLink, "[${getSource().animeSourceCode}][ST]", 720)
                        xr.onNext(LinkPlayFactory.wrap(linkPlay))
                    }
                } else {
                    response.body()?.close()
                    val linkPlay = LinkPlay(standardUrl, "[${getSource().animeSourceCode}][${RegexUtils.extractHostName(standardUrl)}]", referer = baseUrl, isEmbed = true)
                    xr.onNext(LinkPlayFactory.wrap(linkPlay))
                }
            }

        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    //data-hash
    private fun loadSourceLinks(url: String, xr: LinkEmitter<List<LinkPlay>>) {
        try {
            val response = LosMoviesApi.instance.pageSync(url, url).execute()
            val standardUrl = response.raw().request.url.toUrl().toString()
            val html = response.body()!!.string()
            val doc = HtmlParser.parse(html)
            val sources = doc.select("div.source")

            for (source in sources) {
                val hash = source.attr("data-hash")
                // Each source's hash is requested as base + "/src/" + hash, with the base URL of
                // the final page passed as the second argument.
                val baseUrl = RegexUtils.extractBaseUrl(standardUrl)
                loadStreamLink(baseUrl, hash, xr)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }
}
