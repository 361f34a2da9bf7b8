/*
 * Scrapes a movie and TV streaming site for the Loader framework. search parses result cards into
 * Anime entries, and fetchAnimeDetails pulls a numeric slug from the id URL. fetchEpisodes lists
 * episode links using that slug, and emitEpisodeLinks turns an episode page into playable embed
 * links. Network and parsing failures are logged and swallowed, so callers get empty lists or no
 * emitted links instead of exceptions. fetchEpisodes reads anime.slug, so fetchAnimeDetails must
 * run on the Anime first.
 */
package unnamed

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class MovieStarsLoader: Loader() {

    override val source: AnimeSource get() = AnimeSource.MOVIESTARS

    override fun fetchAnimeDetails(anime: Anime): Anime {
        // Group 2 is the trailing digits, so an id ending "/movie/some-title-1234" gives the slug
        // "1234".
        val pattern = "(\\/movie\\/|\\/tv-shows\\/)[^\\/]+-(\\d+)"

        anime.slug = RegexUtils.findGroup(anime.id, pattern, 2)
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val document = HtmlParser.parse(HttpUtils.executeToString(Moviestars.instance.getPage(episode.link, anime.id)))
            var embeddedUrl = document.selectFirst("iframe").attr("src")

            embeddedUrl = "^\\/\\/".toRegex().replace(embeddedUrl, "https://")
            Logger.log("MOVIESTARS", embeddedUrl)

            // An embedded streaming.php page is a server list that needs one more fetch, while any
            // other iframe is emitted directly as a single link.
            if (embeddedUrl.contains("streaming.php")) {
                extractServerLinks(embeddedUrl, emitter)
            } else {
                emitter.onNext(
                    LinkPlayFactory.wrap(
                        LinkPlay(
                            embeddedUrl,
                            "[" + getSource().animeSourceCode + "][" + RegexUtils.extractHostName(embeddedUrl) + "]",
                            isEmbed = true
                        )
                    )
                )
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
    }

    /**
     * Fetches the server page and emits one embed link for each li.linkserver with a non-empty
     * data-video attribute, labelled with the source code and host name. episodeUrl is also passed
     * as the second getPage argument.
     */
    fun extractServerLinks(episodeUrl: String, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            val document = HtmlParser.parse(HttpUtils.executeToString(Moviestars.instance.getPage(episodeUrl, episodeUrl)))

            for (element in document.select("li.linkserver")) {
                var link = element.attr("data-video")
                link = "^\\/\\/".toRegex().replace(link, "https://")

                if (link.isNotEmpty()) {
                    emitter.onNext(
                        LinkPlayFactory.wrap(
                            LinkPlay(
                                link,
                                "[" + getSource().animeSourceCode + "][" + RegexUtils.extractHostName(link) + "]",
                                isEmbed = true
                            )
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val list = ArrayList<Episode>()

        try {
            // Movies and TV shows use different episode endpoints, chosen by isSingleAnime.
            val doc = HtmlParser.parse(
                if (anime.isSingleAnime)
                    HttpUtils.executeToString(Moviestars.instance.getMovieEpisodes(anime.slug, anime.id))
                else HttpUtils.executeToString(Moviestars.instance.getTvEpisodes(anime.slug, anime.id))
            )
            val elements = doc.select("a")

            for (el in elements) {
                val iframeUrl = el.attr("iframe-url")
                val episodeId = el.text()
                val eid = episodeId.trim()

                // Anchors without an iframe-url attribute are skipped, and the trimmed link text
                // becomes the episode label.
                if (iframeUrl.isNotEmpty()) {
                    list.add(
                        Episode(
                            iframeUrl,
                            eid
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }

        return list
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val animes = ArrayList<Anime>()

        try {
            val document = HtmlParser.parse(HttpUtils.executeToString(Moviestars.instance.search(keyword)))
            val movies = document.select("div.flw-item")

            for (movie in movies) {
                // The href is relative, so the site base URL is prefixed, and this id is what
                // fetchAnimeDetails later parses.
                val id: String = Moviestars.baseUrl + movie.selectFirst("a")
                        .attr("href")

                val isMovie = id.contains("/movie/")
                val title = movie.selectFirst("h3.film-name").text()
                val infoText = movie.select("div.fd-infor").text()

                // The first four-digit run in the info text is taken as the year.
                val year = RegexUtils.findFirstMatch(infoText, "\\d{4}")
                val poster = ""
                animes.add(
                    Anime(
                        id, title, poster, isMovie, "",
                        animeSource = getSource(),
                        year = year
                    )
                )
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
        
        return animes
    }

    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        // A title with "Season N" matches only when N equals the requested episode's season and
        // the trimmed rest of the title equals raw's title. For example, "Show Season 2" matches
        // raw "Show" at season 2. Other titles fall back to Loader's default check.
        if (RegexUtils.findFirstMatch(cur.title, "Season\\s(\\d+)").isNotEmpty()) {
            val season = Integer.parseInt(RegexUtils.findGroup(cur.title, "Season\\s(\\d+)", 1))
            val name = raw.title

            return season == raw.episodes[episodeIndex].season && name == cur.title.replace("Season\\s(\\d+)".toRegex(), "").trim()
        }

        return super.sameTitle(raw, episodeIndex, cur)
    }
}
