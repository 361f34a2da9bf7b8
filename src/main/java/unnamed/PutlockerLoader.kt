/*
 * Scrapes one streaming source for the loader contract. Search turns result cards into Anime
 * items, and details add the year and an episode-loading URL. Episode lists come from an HTML
 * fragment inside a JSON reply, and playable links are emitted one per server through a second
 * embed request. fetchAnimeDetails has to run first, because later requests send
 * anime.urlLoadEpisode. Each request method logs and swallows exceptions, returning what it has
 * collected so far.
 */
package unnamed

import org.json.JSONObject
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay

class PutlockerLoader : Loader() {
  override val source: AnimeSource
    get() = AnimeSource.PUTLOCKER

  override fun fetchAnimeDetails(anime: Anime): Anime {
    // On failure the anime comes back with only the fields set before the error.
    try {
      val document = PutlockerApi.service().getDetails(anime.id)
        .execute()
        .body()!!
        .string()
        .parseHtml()

      // The year is the first four-digit run in the info text, so 'Released 2019' gives 2019.
      document.select("div.mvic-info")
        .text()
        .extractYear("\\d{4}")
        .let {
          anime.year = it
        }

      // The first link in the info box becomes the URL that later requests send.
      document.selectFirst("div#mv-info")
        .selectFirst("a")
        .attr("href")
        .let {
          anime.urlLoadEpisode = it
        }
    } catch (ex: Exception) {
      ex.logException()
    }
    return anime
  }

  override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: LinkEmitter<List<LinkPlay>>) {
    try {
      // Movies ask for the full-film tag, so episode 123 gives 123_1_full; series join the serial
      // and the episode id, as in 123_789.
      val tag = if (anime.singleAnime) {
        "${episode.id}_1_full"
      } else {
        "${episode.animeId}_${episode.id}"
      }
      val response = PutlockerApi.service()
        .getServers(tag, anime.urlLoadEpisode)
        .executeToString()
      val document = JSONObject(response).getString("html").parseHtml()
      val listEpisodes = document.select("div#servers-list").select("a")
      for (ele in listEpisodes) {
        val serverId = ele.attr("data-id")
        val serverName = ele.attr("data-name")
        // The referer adds the episode id as a query, as in ...?ep=789.
        val refererUrl = anime.urlLoadEpisode + "?ep=${episode.id}"
        emitLink(serverId, serverName, refererUrl, emitter)
      }
    } catch (ex: Exception) {
      ex.logException()
    }
  }

  override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> {
    return mutableListOf<Episode>().also { episodes ->
      try {
        // The serial is the digits before a trailing slash, so .../film-123/ gives 123; no match
        // returns an empty list.
        val serial = anime.id.findGroup("(\\d+)\\/$", 1)
        if (serial.isEmpty()) {
          return episodes
        }
        // Movies get one episode keyed by the serial, with no request.
        if (anime.singleAnime) {
          episodes.add(Episode(serial, ""))
          return episodes
        }
        // Seasons are fetched as serial_season, as in 123_2.
        val response = PutlockerApi.service()
          .getEpisodes("${serial}_$lookingSeason", anime.urlLoadEpisode)
          .executeToString()
        DEBUG("PUTLOCKER", response)
        val html = JSONObject(response).getString("html").parseHtml()
        val listEpisodes = html.select("a")
        for (episode in listEpisodes) {
          val episodeId = episode.attr("data-id")
          if (anime.singleAnime) {
            episodes.add(Episode(episodeId, ""))
            continue
          }
          // Only anchors with 'Episode N' text are kept, so 'Episode 12' gives 12.
          val episodeNum = episode.text()
            .findGroup("Episode\\s(\\d+)", 1)
          if (episodeNum.isEmpty()) continue

          val episodeNumInt = episodeNum.toInt()
          // animeId holds the serial so that link lookups can build serial_episode tags.
          episodes.add(Episode(episodeId, episodeNum, season = lookingSeason, episode = episodeNumInt).apply { animeId = serial })
        }
      } catch (ex: Exception) {
        ex.logException()
      }
    }
  }

  override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
    val items = mutableListOf<Anime>()
    // Spaces become plus signs, so 'red sky' gives 'red+sky'.
    val keywordSearch = keyword.replace(" ", "+")
    try {
      val html = PutlockerApi.service()
        .search(keywordSearch)
        .execute()
        .body()!!
        .string()
        .parseHtml()

      for (item in html.select("div.ml-item")) {
        // Card links are relative, so the base URL is prefixed; fetchEpisodes later parses the
        // serial from this id.
        val url = PutlockerApi.baseUrl() + item.selectFirst("a").attr("href")
        val name = item.select("h3").text()
        val movieType = item.select("span.mim-type").text()
        // A type label containing TV marks a series; anything else counts as a movie.
        val isMovie = !movieType.contains("TV")

        Anime(
          id = url,
          title = name,
          year = "",
          isSingleAnime = isMovie,
          thumb = "",
          score = "",
          animeSource = source
        ).also {
          items.add(it)
        }
      }
    } catch (ex: Exception) {
      ex.logException()
    }
    return items
  }

  fun emitLink(serverId: String, serverName: String, refererUrl: String, xr: LinkEmitter<List<LinkPlay>>) {
    try {
      val tag = "${serverId}_$serverName"
      val response = PutlockerApi.service().getEmbed(tag, refererUrl).executeToString()
      val video = JSONObject(response).getString("src")
      // The label is the source code in brackets followed by [DR].
      val sourceFriendly = "[${source.animeSourceCode}][DR]"
      LinkPlay(video,
               sourceFriendly,
               isEmbed = true,
               referer = refererUrl)
        .let { listOf(it) }
        .let(xr::onNext)
    } catch (ex: Exception) {
      ex.logException()
    }
  }
}

/** The first match of [regex] in the text, as the PUTLOCKER loader reads a year. */
private fun String.extractYear(regex: String) = findFirstMatch(regex)

private fun DEBUG(tag: String, message: String?) = Logger.debug(tag, message)
