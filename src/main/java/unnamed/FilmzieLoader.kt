/*
 * Pulls titles, episodes and stream links from FilmzieApi and parses each JSON reply by hand.
 * search and fetchEpisodes return lists built from the reply. emitEpisodeLinks finds a source file
 * and hands it to emitStreamLinks, which reads the playlist and pushes the streams it finds to the
 * emitter. Every network step catches Exception and logs it, so a failure yields an empty or
 * partial result instead of an error.
 */
package unnamed

import java.util.regex.Pattern
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class FilmzieLoader : Loader() {
    /**
     * Adds nothing: the Anime built by search is returned exactly as given.
     */
    override fun fetchAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>) {
        try {
            // A single title lists several sources under data, and each one gets its own emitter
            // call. A series episode has one source object. Any exception, such as a null body or
            // an empty sources array, ends the loop, so later entries are skipped.
            if (anime.isSingleAnime) {
                val json = FilmzieApi.api().sourcesList(episode.id).execute().body()!!
                val array = json.getJSONArray("data")
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    if (obj.getString("type") == "TRAILER") {
                        continue
                    }
                    // Only the first entry of sources is used; its file is taken as the playlist
                    // URL.
                    val src = obj.getJSONObject("source").getJSONArray("sources").getJSONObject(0).getString("file")
                    emitStreamLinks(src, emitter)
                }
            } else {
                val json = FilmzieApi.api().episodeSource(episode.id).execute().body()!!
                val src = json.getJSONObject("data").getJSONObject("source").getJSONArray("sources").getJSONObject(0)
                    .getString("file")
                emitStreamLinks(src, emitter)
            }
        } catch (e: Exception) {
            log(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val ret = ArrayList<Episode>()
        // A single title becomes one Episode that reuses the title's id, so emitEpisodeLinks later
        // asks sourcesList for that same id.
        if (anime.isSingleAnime) {
            ret.add(
                Episode(
                    anime.id, ""
                )
            )
        } else {
            try {
                // Every season in the reply is walked without consulting lookingSeason, so
                // episodes of all seasons come back in reply order.
                val json = FilmzieApi.api().seasons(anime.id).execute().body()!!
                val array = json.getJSONArray("data")
                for (i in 0 until array.length()) {
                    val seasonObj = array.getJSONObject(i)
                    val seasonNumber = seasonObj.getInt("seasonNumber")
                    val episodes = seasonObj.getJSONArray("episodes")
                    for (j in 0 until episodes.length()) {
                        val epObj = episodes.getJSONObject(j)
                        val id = epObj.getString("videoId")
                        val title = epObj.getString("title")
                        // The episode's title and its number both come from the digits findMatch
                        // picks out of the title. Episodes whose match is empty are dropped, and a
                        // digit run too long for Int makes toInt throw, which ends parsing of all
                        // remaining episodes.
                        val numStr = findMatch(title, "\\d+")
                        if (numStr.isNotEmpty()) {
                            val number = numStr.toInt()
                            ret.add(
                                Episode(
                                    id = id, title = numStr, season = seasonNumber, episode = number
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                log(e)
            }
        }
        return ret
    }

    override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
        val ret = ArrayList<Anime>()
        try {
            // Each result's year is taken from released rather than from the year argument;
            // lookingSeason and imdbId are not read.
            val json = FilmzieApi.api().search(keyword).execute().body()!!
            val array = json.getJSONObject("data").getJSONArray("data")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val id = obj.getString("id")
                val title = obj.getString("title")
                val released = obj.getString("released")
                val year = findMatch(released, "\\d{4}")
                val type = obj.getString("type")
                // Case-insensitive substring test: a type of Movie counts, and so does any type
                // containing that word.
                val isMovie = type.lowercase().contains("movie")
                ret.add(
                    Anime(
                        id,
                        title,
                        "",
                        isMovie,
                        "",
                        year = year,
                        animeSource = source,
                    )
                )
            }
        } catch (e: Exception) {
            log(e)
        }
        return ret
    }

    /**
     * Parses an HLS master playlist and calls emitter.onNext exactly once, even after a failure,
     * with whatever streams were collected up to that point.
     */
    fun emitStreamLinks(playlistUrl: String, emitter: LinkEmitter<List<LinkPlay>>) {
        val list = ArrayList<LinkPlay>()
        try {
            val body = ResponseDecoder.executeToString(FilmzieApi.api().playlist(playlistUrl))
            // Group 1 is the height from RESOLUTION and group 2 is the whole following line, the
            // variant URI. Because dot skips line breaks, the first .+ stays on the tag line. For
            // RESOLUTION=1280x720 the quality is 720.
            val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(body)
            // The greedy .+ runs to the last slash, so base is the playlist's directory. A variant
            // named 720.m3u8 is then appended to that directory.
            val base = findMatch(playlistUrl, "http.+\\/")
            while (matcher.find()) {
                val resolution = matcher.group(1)
                val quality = resolution.toInt()
                // Plain concatenation of base and URI. Each link is labeled with the source code,
                // as in [code][Stream], and carries its height as quality.
                val url = base + matcher.group(2)
                list.add(
                    LinkPlay(
                        linkOriginal = url, label = "[" + source.animeSourceCode + "][Stream]", quality = quality
                    )
                )
            }
        } catch (e: Exception) {
            log(e)
        }
        emitter.onNext(list)
    }

    override val source: AnimeSource
        get() = AnimeSource.FILMZIE
}
