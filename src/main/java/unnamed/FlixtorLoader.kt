/*
 * Scrapes Flixtor pages into Anime and Episode objects and emits playable links for them. search
 * turns result anchors into Anime entries. fetchAnimeDetails loads one title page to set its year
 * and a single Episode, and fetchEpisodes only returns that stored list, so details must be
 * fetched first. emitEpisodeLinks loads the episode page, follows one iframe when there is no
 * video tag, and passes the document to emitLinks. Exceptions are caught and logged, which leaves
 * the anime unchanged or the list partial.
 */
package unnamed

import kotlin.text.Regex

import org.jsoup.nodes.Document

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class FlixtorLoader : Loader() {

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val doc = HtmlParser.parse(Flixtor.instance.page(anime.id).execute().body()!!.string())
            val div = doc.select("div.mvici-right").text()
            // The year is the first run of four digits anywhere in the info panel text.
            anime.year = div.findFirstMatch("\\d{4}")

            // if this movie is a single anime
            val header = doc.selectFirst("h1[itemprop=name]").text()
            // A header like "Show S02E05" yields "S02E05"; a header without that pattern leaves
            // sTitle empty, and that marks a single title below.
            val sTitle = header.findFirstMatch("S(\\d+)\\s?E(\\d+)")

            anime.singleAnime = sTitle.isEmpty()
            val seasons = mutableListOf<Episode>()
            // The description iframe becomes the episode URL in both branches, so the anime ends
            // up with exactly one episode either way.
            val iframe = doc.selectFirst("div.desc").selectFirst("iframe").attr("src")
            if (anime.singleAnime) {
                seasons.add(Episode(iframe, ""))
            } else {
                // For "S02E05", season is "02" and the episode group "05" is cut to "5" by the
                // leading-non-zero pattern, which gives season 2 and episode 5.
                val season = sTitle.findGroup("S(\\d+)\\s?E(\\d+)", 1)
                val eps = sTitle.findGroup("S(\\d+)\\s?E(\\d+)", 2)
                    .findFirstMatch("[1-9]\\d*")

                seasons.add(Episode(iframe, eps, season = season.toInt(), episode = eps.toInt()))
            }
            anime.episodes = seasons
        } catch (e: Exception) {
            Logger.log(e)
        }
        return anime
    }

    override fun emitEpisodeLinks(
        episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>
    ) {
        try {
            val doc = Flixtor.instance.page(episode.url, anime.id)
                .execute().body()!!.string().let(HtmlParser::parse)

            if (doc.selectFirst("video") != null) {
                emitLinks(doc, emitter)
            } else {
                // With no video tag, only the first iframe is followed, requested with episode.url
                // as its second argument.
                val iframe = doc.selectFirst("iframe").attr("src")
                val newDoc = Flixtor.instance
                    .page(iframe, episode.url)
                    .execute().body()!!.string().let(HtmlParser::parse)

                emitLinks(newDoc, emitter)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    /**
     * Returns whatever fetchAnimeDetails stored; lookingSeason is not used.
     */
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int) = anime.episodes

    override fun search(
        keyword: String, year: String, lookingSeason: Int, imdbId: String
    ): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            HttpUtils.executeToString(Flixtor.instance.search(keyword.lowercase()))
                .let(HtmlParser::parse)
                .select("div.ml-item")
                .select("a")
                .forEach { a ->
                    val link = a.attr("href")
                    val title = a.text()
                    // A title "Some Movie 2019" gives year "2019" and clean title "Some Movie";
                    // titles that do not end in four digits keep their full text.
                    val yearRegex = "(\\d{4})$"
                    val year = title.findGroup(yearRegex, 1)
                    val cleanTitle = title.replace(Regex("\\d{4}$"), "").trim()
                    // The fourth Anime argument is true only when the item has no span.mli-eps
                    // element.
                    val singleAnime = a.selectFirst("span.mli-eps") != null
                    animes.add(
                        Anime(
                            link, cleanTitle, "", !singleAnime, "",
                            year = year,
                            animeSource = source,
                        )
                    )
                }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return animes
    }

    /**
     * Emits at most one link per document: a video tag takes priority, otherwise the serialized
     * HTML is scanned for a file entry.
     */
    fun emitLinks(document: Document, xr: LinkEmitter<List<LinkPlay>>) {
        try {
            val video = document.selectFirst("video")
            if (video != null) {
                // Quality comes from the digits of the height attribute, and the URL from the
                // first source child.
                val height =
                    video.attr("height").findFirstMatch("\\d+", "480").toInt()
                val url = video.selectFirst("source").attr("src")
                xr.onNext(LinkPlayFactory.wrap(LinkPlay(
                    linkOriginal = url,
                    label = "[${source.animeSourceCode}][DR]",
                    quality = height
                )))
            } else {
                val data = document.toString()
                // Group 3 captures an http URL ending in mp4 that follows "file", non-quote
                // characters and a quote; that link gets a fixed quality of 720.
                val blogSpotUrl =
                    data.findGroup("file([^'\"]+)('|\")(http.+mp4)", 3)
                if (blogSpotUrl.isNotEmpty()) {
                    xr.onNext(LinkPlayFactory.wrap(LinkPlay(
                        linkOriginal = blogSpotUrl,
                        label = "[${source.animeSourceCode}][DR]",
                        quality = 720
                    )))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    /**
     * Series episodes with a positive season get zero-padded codes, so season 3 episode 12 gives
     * "Title S03 E12"; single titles and season 0 use the base title.
     */
    override fun getSearchTitle(anime: Anime, episodeIndex: Int): String {
        return if (anime.singleAnime) super.getSearchTitle(anime, episodeIndex) else {
            val episode = anime.episodes[episodeIndex]
            val showSeason = episode.season > 0
            if (showSeason) {
                val season =
                    if (episode.season < 10) "0${episode.season}" else episode.season
                val eps = if (episode.number < 10) "0${episode.number}" else episode.number
                "${anime.cleanTitle()} S$season E$eps"
            } else {
                super.getSearchTitle(anime, episodeIndex)
            }
        }
    }

    override val source: AnimeSource
        get() = AnimeSource.FLIXTOR

    /**
     * Series match when the stored episode's year equals the candidate's year; single titles use
     * the base comparison.
     */
    override fun sameId(raw: Anime, episodeIndex: Int, cur: Anime): Boolean {
        return if (!raw.singleAnime) raw.episodes[episodeIndex].year == cur.year else super.sameId(raw, episodeIndex, cur)
    }

}
