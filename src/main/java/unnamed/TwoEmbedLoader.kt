/*
 * Finds playable embed links for a title known only by its IMDb id. search builds one entry whose
 * id is an embed page address, fetchAnimeDetails returns its input unchanged, and fetchEpisodes
 * wraps that id as the single episode. emitEpisodeLinks then downloads the page at episode.link,
 * reads the server selector anchors and emits one LinkPlay for each anchor that matches one of
 * three known patterns. Entries are matched on imdbId alone.
 */
package unnamed

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getAnimeSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class TwoEmbedLoader: Loader() {
    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val list = mutableListOf<Anime>()
        // An empty imdbId gives an empty list, and only lookingSeason 0 adds an entry.
        if (imdbId.isNotEmpty()) {
            val singleAnime = lookingSeason == 0
            val id = if (singleAnime) "https://www.2embed.cc/embed/$imdbId" else "https://www.2embed.cc/embedtv/$imdbId"
            if (singleAnime) {
                list.add(Anime(
                    id = id,
                    title = "", thumb = "",
                    isSingleAnime = singleAnime,
                    score = "", animeSource = getAnimeSource(),
                    imdbId = imdbId
                ))
            }
        }
        return list
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    /**
     * Always one placeholder episode that reuses the anime id (its link) and has an empty title.
     */
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val list = mutableListOf<Episode>()
        list.add(Episode(id = anime.id, title = ""))
        return list
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val body = HttpUtils.executeToString(TwoEmbedApi.instance.request(episode.link, "https://vidsrc.me/embed/${anime.imdbId}"))
            Logger.log("2EMBED", body)
            val doc = HtmlParser.parse(body)
            // Each anchor carries its target in its onclick attribute, and the three patterns
            // below are tried in order. The first one with a non-empty capture wins, so an anchor
            // that matches none emits nothing.
            val embedServers = doc.select("div.embed-server-select").select("a")
            embedServers.forEach {ele ->
                val data = ele.attr("onclick")
                // Group 1 captures the first query parameter value after the marker, up to the
                // next ampersand, and that value is appended to a fixed host path to form the
                // embed URL.
                if (RegexUtil.findGroup(data, "swish\\?[^=]+=([^&]+)", 1).isNotEmpty()) {
                    val sUrl = "https://embedwish.com/e/${RegexUtil.findGroup(data, "swish\\?[^=]+=([^&]+)", 1)}"
                    val host = RegexUtil.extractHostName(sUrl)
                    val label = "[${getAnimeSource().animeSourceCode}][$host]"
                    // Each link is emitted on its own, wrapped by LinkPlayFactory.single, as soon
                    // as its anchor is read.
                    emitter.onNext(LinkPlayFactory.single(LinkPlay(label = label,
                        linkOriginal = sUrl,
                        referer = "https://streamsrcs.2embed.cc/",
                        isEmbed = true
                    )))
                } else if (RegexUtil.findGroup(data, "fl\\?[^=]+=([^&]+)", 1).isNotEmpty()) {
                    val sUrl = "https://lonfils.xyz/v/${RegexUtil.findGroup(data, "fl\\?[^=]+=([^&]+)", 1)}"
                    val host = RegexUtil.extractHostName(sUrl)
                    val label = "[${getAnimeSource().animeSourceCode}][$host]"
                    emitter.onNext(LinkPlayFactory.single(LinkPlay(label = label,
                        linkOriginal = sUrl,
                        referer = "https://streamsrcs.2embed.cc/",
                        isEmbed = true
                    )))
                } else if (RegexUtil.findGroup(data, "ve\\?[^=]+=([^&]+)", 1).isNotEmpty()) {
                    val sUrl = "https://voe.sx/e/${RegexUtil.findGroup(data, "ve\\?[^=]+=([^&]+)", 1)}"
                    val host = RegexUtil.extractHostName(sUrl)
                    val label = "[${getAnimeSource().animeSourceCode}][$host]"
                    emitter.onNext(LinkPlayFactory.single(LinkPlay(label = label,
                        linkOriginal = sUrl,
                        referer = "https://streamsrcs.2embed.cc/",
                        isEmbed = true
                    )))
                }
            }
        } catch (ex: Exception) {
            // A network or parse failure is logged and stops the loop, while links that were
            // already emitted stay emitted.
            Logger.logException(ex)
        }
    }

    override val source: AnimeSource get() {
        return AnimeSource.S_2EMBED
    }

    /**
     * Both matchers ignore episodeIndex, so entries with equal imdbId count as the same, and that
     * includes two empty ones.
     */
    override fun sameTitle(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        return raw.imdbId == cur.imdbId
    }

    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        return raw.imdbId == cur.imdbId
    }
}
