/*
 * Turns the site's search results, episode lists and play pages into Anime, Episode and LinkPlay
 * objects. search stores on each Anime both a url and a refer url, and fetchEpisodes requests
 * pages with both. A movie becomes one episode whose id is its own url. emitEpisodeLinks reads a
 * hidden id and a text parameter from an episode page, passes them to the movie or series call and
 * emits each http link in the JSON reply. Each step logs failures and returns or keeps what it
 * collected so far.
 */
package unnamed

import org.json.JSONObject
import org.jsoup.Jsoup
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getAnimeSource
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class Soap2DayLoader : Loader() {
    override fun isEnabled() = true

    override val source = AnimeSource.SOAP2DAY

    /**
     * Each of the reply's val and val_bak fields that starts with http is emitted as its own
     * one-item list, labelled with the source code and DR, at quality 720 with the site's domain
     * as referer. A page lacking input#hId or div#divU throws, is logged, and nothing is emitted.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            val ref = Soap2Day.instance.get(url = episode.url, referer = anime.refer).string()
            val html = Jsoup.parse(ref)
            val hId = html.selectFirst("input#hId").attr("value")
            html.selectFirst("input#hIsW").attr("value")
            val param = html.selectFirst("div#divU").text()
            // isMovie only picks the call; both take the same four arguments.
            val body = if(anime.isMovie){
                Soap2Day.instance.movie(hId, param, "1", episode.url).string()
            } else {
                Soap2Day.instance.series(hId, param, "1", episode.url).string()
            }
            val obj = JSONObject(body)
            Logger.debug("SOAP2DAY", obj.toString())
            if(obj.has("val")){
                if(obj.getString("val").startsWith("http")) {
                    emitter.onNext(listOf(
                        LinkPlay(
                            linkOriginal = obj.getString("val"),
                            label = "[${getAnimeSource().getAnimeSourceCode()}][DR]",
                            quality = 720,
                            referer = Soap2Day.domain()
                        )
                    ))
                }
            }

            // Checked separately from val, so a reply with two http links emits two lists, val
            // first.
            if(obj.has("val_bak")){
                if(obj.getString("val_bak").startsWith("http")) {
                    emitter.onNext(listOf(
                        LinkPlay(
                            linkOriginal = obj.getString("val_bak"),
                            label = "[${getAnimeSource().getAnimeSourceCode()}][DR]",
                            quality = 720,
                            referer = Soap2Day.domain()
                        )
                    ))
                }
            }
        } catch (e: Exception){
            Logger.error(e)
        }
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            val html = Soap2Day.instance.search(keyword).string()
            val doc = Jsoup.parse(html)
            doc.select("div.col-lg-2").forEach {
                // The year is the first four-digit run in the card's label, e.g. "2019 HD" gives
                // "2019".
                val y = it.select("div.label-info").text().findFirst("\\d{4}")
                val els = it.select("h5").select("a")
                // One h5 link marks a movie, whose refer is its own url; with two links the first
                // gives url and the last gives refer. A card with no link throws at first(),
                // ending the loop with earlier cards kept.
                val isMovie = els.size == 1
                val title = els.first().text()
                val url = Soap2Day.domain() + els.first().attr("href")
                val refer = if (isMovie) url else Soap2Day.domain() + els.last().attr("href")
                animes.add(
                    Anime(
                        url,
                        title,
                        "",
                        isMovie,
                        "",
                        animeSource = getAnimeSource(),
                        year = y
                    ).also { it.refer = refer }
                )
            }
        }
        catch (e: Exception){
            Logger.error(e)
        }

        return animes
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = mutableListOf<Episode>()
        if(anime.isMovie){
            episodes.add(Episode(id = anime.url, title = ""))
        } else {
            try {
                val html = Soap2Day.instance.get(anime.refer, anime.url).string()
                val doc = Jsoup.parse(html)
                doc.select("div.col-lg-4").select("a").forEach {
                    val link = Soap2Day.domain() + it.attr("href")
                    val text = it.text()
                    // Only link texts holding "#season.episode" count; "#2.05" gives season 2,
                    // title "05" and episode 5.
                    if(text.findFirst("#(\\d+)\\.(\\d+)").isNotEmpty()){
                        val seasonNumber = text.findGroup("#(\\d+)\\.(\\d+)", 1).toInt()
                        val episodeNumber = text.findGroup("#(\\d+)\\.(\\d+)", 2)
                        // Other seasons are skipped, and page order is kept.
                        if(seasonNumber == lookingSeason) {
                            episodes.add(
                                Episode(
                                    id = link,
                                    title = episodeNumber,
                                    season = seasonNumber,
                                    episode = episodeNumber.toInt()
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception){
                Logger.error(e)
            }
        }
        return episodes
    }
}
