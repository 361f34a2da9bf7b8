/*
 * Scrapes one streaming site. search turns result cards into Anime entries. fetchAnimeDetails
 * loads a title's page to fill in its year and episodes. emitEpisodeLinks pushes embed links to an
 * emitter. fetchEpisodes only returns what fetchAnimeDetails stored, so details come first. Each
 * network method runs synchronously and logs exceptions instead of throwing them.
 */
package unnamed

import org.jsoup.Jsoup.parse
import xyz.dalmeno.gomovies.api.getAnimeSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import java.util.Locale

class PutlockersSource : AnimeSourceBase() {

    override val source: AnimeSource get() = AnimeSource.PUTLOCKERS

    /**
     * The year is the first four-digit run in the info panel's link text. Each episode anchor
     * becomes an Episode, with data-file as its link and the number after "Episode " as its name;
     * "Episode 12" gives "12". If episode parsing fails, the year is already set but the episodes
     * are left unchanged.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val response = PutlockersApi.getApi().fetchPage(anime.getId()).execute().body()!!
            parse(response.string()).run {
                val year = select("div.mvici-right").select("a").text()
                        .findFirstMatchOf("\\d{4}")
                anime.setYear(year)
                val episodes = mutableListOf<Episode>()

                for (item in select("div.les-content").select("a")) {
                    val link = item.attr("data-file")
                    val name = item.text().groupOf("Episode\\s(\\d+)", 1)
                    episodes.add(Episode(link, name))
                }
                anime.setEpisodes(episodes)
            }
        } catch (e: Exception) {
            logException(e)
        }
        return anime
    }

    /**
     * For links containing streaming.php, first emits the link itself. It then fetches that page
     * together with the title's id and emits each non-empty data-video link separately. Any other
     * link is emitted alone. Titles read [source code][host]. This method never calls onComplete
     * or onError.
     */
    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            if (episode.link.contains("streaming.php")) {
                emitter.onNext(
                    listOf(
                        LinkPlay(
                            episode.link,
                            "[${getAnimeSource().animeSourceCode}][${episode.link.extractHostName()}]",
                            isEmbed = true
                        )
                    )
                )
                val response = PutlockersApi.getApi()
                        .fetchPage(episode.link, anime.getId()).execute().body()!!
                val episodes = parse(response.string())
                val links = episodes.select("li.linkserver")
                for (item in links) {
                    var link = item.attr("data-video")
                    if (link.isNotEmpty()) {
                        if (link.startsWith("//"))
                            link = "https:$link"
                        val title = "[${getAnimeSource().animeSourceCode}][${link.extractHostName()}]"
                        emitter.onNext(listOf(LinkPlay(link, title, isEmbed = true)))
                    }
                }
            } else
                emitter.onNext(
                    listOf(
                        LinkPlay(
                            episode.link,
                            "[${getAnimeSource().animeSourceCode}][${episode.link.extractHostName()}]",
                            isEmbed = true
                        )
                    )
                )
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * Ignores lookingSeason and returns the episodes already stored on the anime, as filled in by
     * fetchAnimeDetails.
     */
    override fun fetchEpisodes(
        anime: Anime,
        lookingSeason: Int
    ): List<Episode> {
        return anime.getEpisodes()
    }

    /**
     * Lowercases the keyword with Locale.ROOT, so the device locale has no effect; year,
     * lookingSeason and imdbId are unused. A card's link joins the API base URL with the anchor's
     * cid attribute. A card without span.mli-eps counts as a single title. On failure, the cards
     * parsed so far are returned.
     */
    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val ret = mutableListOf<Anime>()
        try {
            val response = PutlockersApi.getApi()
                    .search(keyword.toLowerCase(Locale.ROOT)).execute().body()!!
            val document = parse(response.string())

            for (item in document.select("div.ml-item")) {
                val link = "${PutlockersApi.baseUrl}${item.selectFirst("a").attr("cid")}"
                val title = item.select("span.mli-info").text()
                val singleAnime = item.selectFirst("span.mli-eps") == null

                ret.add(
                        Anime(
                                link,
                                title,
                                thumb = "",
                                isSingleAnime = singleAnime,
                                score = "",
                                animeSource = getAnimeSource()
                        )
                )
            }
        } catch (e: Exception) {
            logException(e)
        }
        return ret
    }
}

/** The title's fields, under the accessor names the loader calls them by. */
private fun Anime.getId() = id

private fun Anime.setYear(year: String) {
    this.year = year
}

private fun Anime.getEpisodes() = episodes

private fun Anime.setEpisodes(episodes: List<Episode>) {
    this.episodes = episodes
}

/** The first match of [regex] in the text; empty when there is none. */
private fun String.findFirstMatchOf(regex: String) = findFirstMatch(regex)

/** Group [group] of the first match of [regex] in the text; empty when there is none. */
private fun String.groupOf(regex: String, group: Int) = findGroup(regex, group)
