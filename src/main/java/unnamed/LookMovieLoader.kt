/*
 * Scrapes LOOKMOVIE pages and its JSON API through LookMovieApi's service. It turns a search
 * keyword into Anime entries, a title into episodes, and an episode into playable stream links.
 * search runs searchByType for movies and then for shows. fetchAnimeDetails sets the anime.url
 * that fetchEpisodes and emitEpisodeLinks later read: movies take their numeric id from that page,
 * and shows read a seasons JSON embedded in it. Network and parsing failures are caught and logged
 * through ExceptionLogger, and each method returns or emits only what it gathered before the
 * failure.
 */
package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class LookMovieLoader : Loader() {
    override val source: AnimeSource
        get() = AnimeSource.LOOKMOVIE

    /**
     * Takes the href of the first link inside div.view-movie on the page for anime.slug as
     * anime.url; that assignment is the last step, so on any failure the same anime comes back
     * with its url unchanged.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val html = HttpUtils.readBody(LookMovieApi.instance.getService().getPage(anime.slug))
            val document = HtmlParser.parse(html)
            anime.url = document.selectFirst("div.view-movie").selectFirst("a").attr("href")
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        return anime
    }

    /**
     * Resolves the id the access endpoint wants, fetches the streams object and emits one list of
     * LinkPlay built from it; if any step throws, the exception is logged and onNext is never
     * called.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            val domain = RegexUtil.getDomain(anime.url)
            // For movies the id is the digits of group 1 of the id_movie pattern on the movie
            // page; shows pass anime.id on unchanged as the slug.
            val id = if (anime.isMovie) {
                val response = LookMovieApi.instance.getService()
                    .getPage(anime.url, anime.slug).execute()
                val data = response.body()!!.string()
                RegexUtil.findGroup(data, "id_movie:\\s(\\d+)", 1)
            } else {
                anime.id
            }
            // The two endpoints differ: movies go through movie-access with step=1 and id_movie,
            // and shows go through show-access with step=2 and slug.
            val responseCall = if (anime.isMovie) {
                val url =
                    "$domain/api/v1/security/movie-access?token=1&sk=&step=1&id_movie=$id"
                LookMovieApi.instance.getService().getMovieAccess(url)
            } else {
                val url = "$domain/api/v1/security/show-access?token=&step=2&slug=$id"
                LookMovieApi.instance.getService().getShowAccess(url)
            }
            val responseGroup = responseCall.execute()
            // A null body makes the !! throw into the catch below, and a response with no streams
            // object throws from getJSONObject the same way.
            val data = JSONObject(responseGroup.body()!!.string())
            val streamsObj = data.getJSONObject("streams")
            val listLink = ArrayList<LinkPlay>()
            // Every link gets this same label, so only the height set in each block below tells
            // the links apart.
            val realQuality = "[${animeSource.animeSourceCode}][HLS]"
            // Keys are checked in a fixed order, bare numbers from 1080 down to 360 and then the
            // p-suffixed ones, and links are appended in that order; for example, streams holding
            // 720p as a and 480 as b gives b at 480 first, then a at 720.
            run {
                var key = "1080"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 1080,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "720"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 720,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "480"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 480,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "360"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 360,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            // The p-suffixed keys map to the same heights as the bare ones above, so when both
            // 1080 and 1080p exist, two 1080 links are added.
            run {
                var key = "1080p"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 1080,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "720p"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 720,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "480p"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 480,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            run {
                var key = "360p"
                if (streamsObj.has(key)) {
                    val linkStream = streamsObj.getString(key)
                    val linkPlay = LinkPlay(
                        link = linkStream,
                        quality = realQuality,
                        height = 360,
                        referer = anime.url,
                        domain = domain,
                        headers = HeaderGenerator.generate(false)
                    )
                    listLink.add(linkPlay)
                }
            }
            // The list is empty when streams has none of the eight keys, and it is still emitted.
            emitter.onNext(listLink)
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
    }

    /**
     * Collects movie results first and show results after them into one list.
     */
    override fun search(
        keyword: String, year: String,
        lookingSeason: Int, imdbId: String
    ): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            // Home page request before searching; its response is not used
            LookMovieApi.instance.getService().getPage(
                LookMovieApi.instance.getBaseUrl(), LookMovieApi.instance.getBaseUrl()
            ).execute().body()?.close()
            // If the home page request throws, neither search runs and the list comes back empty;
            // searchByType catches its own failures, so the shows search still runs after a failed
            // movies search.
            animeList.addAll(searchByType(keyword, "movies"))
            animeList.addAll(searchByType(keyword, "shows"))
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        return animeList
    }

    /**
     * Queries the search endpoint for the given type and maps each element of its result array to
     * an Anime; entries parsed before a failure are kept and returned.
     */
    fun searchByType(keyword: String, type: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            val response = LookMovieApi.instance.getService().getSearchResult(type, keyword).execute()
            val data = response.body()!!.string()
            val resultJsonArray = JSONObject(data).getJSONArray("result")
            var i = 0
            while (i < resultJsonArray.length()) {
                val responseObj = resultJsonArray.getJSONObject(i)
                val title = responseObj.getString("title")
                val query = responseObj.getString("slug")
                // For example, type shows and slug x give the base URL followed by /shows/view/x,
                // which becomes the Anime id.
                val link = "${LookMovieApi.instance.getBaseUrl()}/$type/view/$query"
                val year = responseObj.getString("year")
                // Only the movies type marks an entry as a single anime; thumb and score are left
                // empty.
                val isMovies = type == "movies"
                val animeSource = animeSource
                animeList.add(
                    Anime(
                        id = link,
                        title = title,
                        isSingleAnime = isMovies,
                        thumb = "",
                        score = "",
                        slug = query,
                        year = year,
                        animeSource = animeSource,
                    )
                )
                i += 1
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
        return animeList
    }

    /**
     * Movies get one Episode carrying anime.url; shows are read from the seasons JSON that the
     * show page embeds as a quoted string.
     */
    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = arrayListOf<Episode>()
        if (anime.isMovie) {
            episodes.add(
                Episode(
                    anime.url, ""
                )
            )
        } else {
            try {
                val animeDetailData = LookMovieApi.instance.getService().getPage(
                    anime.url
                ).execute().body()!!.string()
                // Because .+ is greedy, group 1 runs from just after seasons=' up to the last ';
                // the pattern can reach.
                val seasonJsonStr = RegexUtil.findGroup(
                    animeDetailData, "seasons='(.+)';", 1
                )
                // The embedded JSON has each quote escaped as backslash-quote; turning them back
                // into plain quotes lets JSONObject parse it.
                val jsonStr = seasonJsonStr.replace("\\\"", "\"")
                val jsonObject = JSONObject(jsonStr)
                ExceptionLogger.logMessage("LOOKMOVIE", jsonStr)
                val seasonIterator = jsonObject.keys()
                // Seasons and episodes come in whatever order keys() yields, not sorted; a season
                // key that is not an Int makes toInt throw, and the catch then keeps only the
                // episodes added so far.
                for (season in seasonIterator) {
                    val jsonEpisode = jsonObject.getJSONObject(season)
                    val episodeIterator = jsonEpisode.getJSONObject("episodes").keys()
                    for (episodeStr in episodeIterator) {
                        val jsonEp = jsonEpisode.getJSONObject("episodes").getJSONObject(episodeStr)
                        val epId = jsonEp.getString("id_episode")
                        val epNumber = jsonEp.getString("episode_number")
                        // The aired year is the first run of four digits in air_date.
                        val year = RegexUtil.findFirst(jsonEp.getString("air_date"), "\\d{4}")
                        // Episodes with an empty episode_number are skipped; a nonempty one that
                        // is not a number still throws from toInt.
                        if (epNumber.isNotEmpty()) {
                            episodes.add(
                                Episode(
                                    id = epId,
                                    title = epNumber,
                                    season = season.toInt(),
                                    episode = epNumber.toInt(),
                                    airedYear = year,
                                )
                            )
                        }
                    }
                }

            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
        }
        return episodes
    }
}

/**
 * LOOKMOVIE's stream links, built under the names the loader gives their fields: the stream
 * [link], the [quality] label, its [height], the page as [referer], the stream's [domain] as Origin
 * and the User-Agent the [headers] give.
 */
private fun LinkPlay(link: String, quality: String, height: Int, referer: String, domain: String, headers: String) =
    LinkPlay(linkOriginal = link, label = quality, quality = height, referer = referer, origin = domain, userAgent = headers)
