/*
 * Scrapes one video site to search titles, fill in their details, list episodes and emit playable
 * links through a LinkEmitter. Search results become Anime objects whose id is the site's movie
 * page URL. fetchAnimeDetails reads that page for the episode URL, the year and the slug.
 * emitEpisodeLinks posts the slug with episode and season numbers and hands each returned URL to
 * resolveEmbedLinks, which either emits one embed link or calls parseHlsPlaylist to emit one link
 * per stream height. Exceptions inside the network steps are reported and caught, so callers get
 * partial or empty results rather than exceptions.
 */
package unnamed

import android.util.Base64
import java.util.regex.Pattern
import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class YesMoviesLoader : Loader() {
    
    override fun search(
        keyword: String,
        year: String,
        lookingSeason: Int,
        imdbId: String
    ): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // The query is lowercased both in the q parameter and in the keyword passed alongside
            // the full URL.
            val url = "${ApiConfig.baseUrl()}/search.html?q=${keyword.lowercase()}"
            val call = ApiConfig.api().search(keyword.lowercase(), url)
            val response = call.executeToString()
            val json = JSONObject(response)
            val array = json.getJSONArray("data")
            for (i in 0 until array.length()) {
                val jsonAnime = array.getJSONObject(i)
                // Each result's "s" field forms the movie page path; this id is what later detail
                // and link requests use.
                val id = ApiConfig.baseUrl() + "/movie/" + jsonAnime.getString("s") + ".html"
                val title = jsonAnime.getString("t")
                // The check is case-sensitive: a title containing "Season" is marked as not a
                // single item, so fetchEpisodes builds a numbered list for it.
                val type = title.contains("Season", ignoreCase = false)
                val source = source
                val anime = Anime(
                    id = id,
                    title = title,
                    thumb = "",
                    isSingleAnime = true.let { !type },
                    "",
                    animeSource = source
                )
                animes.add(anime)
            }
        } catch (e: Exception) {
            // A failure partway keeps the items already added, so the returned list may be
            // partial.
            e.report()
        }
        return animes
    }

    override fun fetchAnimeDetails(anime: Anime): Anime {
        try {
            val call = ApiConfig.api().playlist(anime.id)
            // The !! calls turn a missing body or element into an exception that the catch
            // reports, leaving the later fields unset.
            val document = HtmlParser.parse(call.execute().body()!!.string())
            val element = document.selectFirst("a.bwac-btn")!!
            anime.urlLoadEpisode = element.attr("href")
            val text = document.select("div.mvici-right").text()
            anime.year = text.findFirstMatch("\\d{4}")
            // The favorite button's data-movie value becomes the slug that emitEpisodeLinks sends
            // as "m".
            val attr = document.selectFirst("a.btn-favorite")!!.attr("data-movie")
            anime.slug = attr
        } catch (e: Exception) {
            e.report()
        }
        return anime
    }

    override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
        val episodes = mutableListOf<Episode>()
        // Single items get exactly one episode with id "1"; otherwise ids run from 1 to the size
        // of anime.episodes, so an empty list yields no episodes.
        if (anime.isSingleAnime) {
            episodes.add(
                Episode(
                    id = "1",
                    title = "1"
                )
            )
        } else {
            val episodeCount = anime.episodes.size
            for (i in 0 until episodeCount) {
                val episode = i + 1
                episodes.add(
                    Episode(
                        id = episode.toString(),
                        title = episode.toString()
                    )
                )
            }
        }
        return episodes
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        // Seasons 1 to 3 are tried in order for the same episode id; an exception here ends the
        // whole loop, so later seasons are not requested.
        for (season in 1..3) {
            try {
                val idEpisode = episode.id
                // For example, slug x, episode 4 and season 2 give {"m":"x","e":"4","s":"2"}.
                val json = "{\"m\":\"${anime.slug}\",\"e\":\"${idEpisode}\",\"s\":\"${season}\"}"
                val body = json.toMediaType("application/json")
                "YESMOVIES".log(json)
                // anime.id, the movie page URL, goes with the request and is later passed on as
                // the referer for the watch page.
                val call = ApiConfig.api().links(body, anime.id)
                val response = call.executeToString()
                val linksJson = JSONObject(response)
                val url = linksJson.getString("url")
                // The returned "url" value is used as the video id, and one season may emit one or
                // several link lists.
                resolveEmbedLinks(url, anime.id, emitter)
            } catch (e: Exception) {
                e.report()
                return
            }
        }
    }

    /**
     * Parses an HLS master playlist and emits one link per stream resolution.
     */
    fun parseHlsPlaylist(
        url: String,
        referer: String,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        // Links are emitted once after the loop, even when the request failed, so the emitter can
        // receive an empty list.
        val links = mutableListOf<LinkPlay>()
        try {
            val call = ApiConfig
                .api()
                .playlist(url, referer)
            val response = call.executeToString()
            // Group 1 is the height from RESOLUTION=WxH and group 2 the following line; for
            // example, RESOLUTION=1280x720 gives quality 720.
            val pattern = "#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)"
            val matcher = Pattern.compile(pattern).matcher(response)
            while (matcher.find()) {
                val quality = matcher.group(1)!!.toInt()
                val videoUrl = url.baseUrl() + matcher.group(2)
                val code = source.animeSourceCode
                // The master playlist's referer is reused as the referer of every variant link.
                val headerUrl = referer
                links.add(
                    LinkPlay(
                        videoUrl,
                        "[${code}][Hls]",
                        quality,
                        referer = headerUrl
                    )
                )
            }
        } catch (e: Exception) {
            e.report()
        }
        emitter.onNext(links)
    }

    fun resolveEmbedLinks(
        videoId: String,
        referer: String,
        emitter: LinkEmitter<List<LinkPlay>>
    ) {
        try {
            // The watch page is fetched first because a token scraped from it is sent with the
            // data post for the same video id.
            val url = "https://vidcloud9.org/watch?v=${videoId}"
            val data = "{\"doc\":\"${videoId}\"}"
            val body = data.toMediaType("application/json")
            val call = ApiConfig.api().playlist(url, referer)
            val response = call.executeToString()
            // The token is the first quoted run of at least 30 characters, without the listed
            // punctuation or whitespace, that is followed by ')'.
            val token = response.findFirstMatchGroup("'([^,\\(\\)\\{\\}_\\[\\]':\\s\\=]{30,})'\\)", 1)
            val dataCall = ApiConfig.api().postData("https://vidcloud9.org/data", body, token, url, url.baseUrl())
            val json = dataCall.executeToString()
            val jsonObject = JSONObject(json)
            val link = jsonObject.getString("url")
            // Type "embed" yields one link labeled with the source code and the link's host; any
            // other type is treated as an encoded playlist path.
            if (jsonObject.getString("type") == "embed") {
                val code = source.animeSourceCode
                val hostName = link.extractHostName()
                val linkPlay = LinkPlay(
                    link,
                    "[${code}][${hostName}]",
                    isEmbed = true
                )
                emitter.onNext(listOf(linkPlay))
            } else {
                // Non-embed responses carry a Base64-encoded playlist path
                val decoded = Base64.decode(link, 0)
                // The decoded bytes become a path on the same host, and the watch URL becomes the
                // referer for the playlist request.
                val playlistUrl = "https://vidcloud9.org" + String(decoded)
                parseHlsPlaylist(playlistUrl, url, emitter)
            }
        } catch (e: Exception) {
            // Errors are reported without emitting, so a failed season yields no links but does
            // not stop the caller's season loop.
            e.report()
        }
    }

    /**
     * The animeSourceCode of this source labels every link this loader emits.
     */
    override val source: AnimeSource
        get() = AnimeSource.YESMOVIES

    override fun sameTitle(
        seasonAnime: Anime,
        episodeIndex: Int,
        targetAnime: Anime
    ): Boolean {
        // The season-aware comparison below runs only when the single-item flags differ; equal
        // flags defer to the base rule.
        if (seasonAnime.isSingleAnime == targetAnime.isSingleAnime) {
            return super.sameTitle(seasonAnime, episodeIndex, targetAnime)
        }
        // episodeIndex must be a valid index into seasonAnime.episodes, or this throws.
        val seasonIndex = seasonAnime.episodes[episodeIndex].seasonNumber
        val season = targetAnime.title.findFirstMatchGroup("Season\\s?(\\d+)", 1)
        val seasonRegex = "-\\s?Season\\s?\\d+".toRegex()
        val targetTitle = targetAnime.title.replace(seasonRegex, "").trim()
        // When the season number read from the target title equals seasonNumber, for example 2 for
        // "Foo - Season 2", the title with its "- Season N" suffix removed, "Foo", must equal
        // seasonAnime's title ignoring case.
        return if (season.isNotEmpty() && season.toInt() == seasonIndex) {
            seasonAnime.title.lowercase() == targetTitle.lowercase()
        } else {
            false
        }
    }
}
