/*
 * Turns replies from a TMDB client into Anime, Episode, cast, trailer and genre objects, and emits
 * playable links for a chosen title and episode. Listing calls such as search, recommendations and
 * the latest pick go through parseResponse and parseResults, which drop unreleased, low-rated or
 * poster-less items. fetchAnimeDetails fills an Anime in place, including its episode list, and
 * fetchEpisodes only returns that list, so details must be fetched first. emitEpisodeLinks runs
 * four link builders in a fixed order on one emitter. The Observable getters wrap companion
 * fetchers that log errors instead of passing them on.
 */
package xyz.dalmeno.gomovies.api.tmdb

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.Anime
import unnamed.AnimeCast
import unnamed.AnimeCollection
import unnamed.AnimeItem
import unnamed.AnimeLink
import unnamed.Emitter
import unnamed.Episode
import unnamed.ExceptionLogger
import unnamed.HeaderProvider
import unnamed.HttpUtils
import unnamed.LanguageProvider
import unnamed.LinkClient
import unnamed.Observable
import unnamed.PreferenceStore
import unnamed.RegexUtil
import unnamed.TmdbClient
import unnamed.Trailer

import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.api.getSource
import xyz.dalmeno.gomovies.api.providers.Hdv
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.utils.AppConfig

class TmdbLoader : Loader() {
  /**
   * Read once on first use and then kept for this loader; the companion fetchers are handed the
   * loader so they can reach it.
   */
  val apiKey: String by lazy {
    AppConfig.tmdbApiKey
  }

  override val source: AnimeSource = AnimeSource.THEMOVIEDB

  override fun getGenres(): Observable<List<AnimeItem>> =
    Observable.create { emitter: Emitter<List<AnimeItem>> -> fetchGenres(this, emitter) }

  /**
   * Only the first result page is requested, and year, lookingSeason and imdbId play no part. A
   * null body throws at !! and, like any other failure, is logged and yields an empty list.
   */
  override fun search(keyword: String, year: String, lookingSeason: Int, imdbId: String): List<Anime> {
    return try {
      val response = TmdbClient.get()
          .search(apiKey, LanguageProvider.language(), keyword, 1)
          .execute()
      parseResponse(response.body()!!)
    } catch (e: Exception) {
      ExceptionLogger.logException(e)
      emptyList()
    }
  }

  /**
   * Mutates and returns the same Anime. A failure part way through stops filling at that point:
   * fields set before it keep their new values, later ones keep their old values, and the object
   * is still returned.
   */
  override fun fetchAnimeDetails(anime: Anime): Anime {
    try {
      val response = TmdbClient.get()
          .getDetails(anime.type, anime.tmdbId, apiKey, LanguageProvider.language())
          .execute()
      val obj = response.body()!!
      anime.overview = obj.getString("overview")
      val genres = obj.getJSONArray("genres")
      val movieGenres = ArrayList<AnimeLink>()
      for (i in 0 until genres.length()) {
        val genre = genres.getJSONObject(i)
        movieGenres.add(
            AnimeLink(
                genre.getInt("id").toString(), genre.getString("name"), HeaderProvider.headers(),
                AnimeSource.THEMOVIEDB
            )
        )
      }
      anime.genres = movieGenres
      // runtime, vote_count and vote_average are read only for movies; a series keeps whatever
      // values it already held.
      if (anime.isMovie) {
        anime.runtime = obj.getInt("runtime").toString() + " min"
        anime.voteCount = obj.getInt("vote_count").toString()
        anime.rating = obj.getDouble("vote_average").toString()
      }
      if (obj.has("imdb_id")) {
        anime.imdbId = obj.getString("imdb_id")
      }
      // Series details are followed by a second request for external ids, whose imdb_id, when
      // present, replaces any id taken from the details reply.
      if (!anime.isMovie) {
        val exIds = TmdbClient.get()
            .getExternalIds(anime.tmdbId, apiKey)
            .execute()
        val exIdBody = exIds.body()
        if (exIdBody != null && exIdBody.has("imdb_id")) {
          anime.imdbId = exIdBody.getString("imdb_id")
        }
      }
      // A movie gets a single Episode pointing at the Hdv player by imdb id. A series gets the
      // parsed aired episodes, each keyed as tmdbId_season_episode, e.g. 1399_2_5.
      anime.episodes = if (anime.isMovie) listOf(
          Episode("${Hdv.baseUrl}/imdb/${anime.imdbId}", "")
      ) else parseEpisodes(anime, obj)
          .map { it.key = "${anime.tmdbId}_${it.season}_${it.episode}"; it }
      // Country names are appended one after another with no separator between them.
      val countries = StringBuilder()
      val ctrs = obj.getJSONArray("production_countries")
      for (i in 0 until ctrs.length()) {
        countries.append(ctrs.getJSONObject(i)
            .getString("name"))
      }
      anime.country = countries.toString()
      if (obj.has("belongs_to_collection")) {
        val coll = obj.getJSONObject("belongs_to_collection")
        // The collection image URL is the fixed wide-backdrop prefix followed directly by
        // backdrop_path.
        anime.collection = AnimeCollection(
            coll.getString("id"),
            coll.getString("name"),
            "https://image.tmdb.org/t/p/w1280_and_h720_multi_faces${coll.getString("backdrop_path")}", "collection"
        )
      }
    } catch (e: Exception) {
      ExceptionLogger.logException(e)
    }
    return anime
  }

  /**
   * Lists episodes of every season numbered above 0, numbering them 1 to episode_count. When a
   * next episode to air is known, later seasons are dropped and its own season is cut before it:
   * with next episode S3E4, seasons 1 and 2 are kept whole and season 3 gives episodes 1 to 3. A
   * JSON error stops parsing but keeps the episodes gathered so far.
   */
  fun parseEpisodes(anime: Anime, obj: JSONObject): List<Episode> {
    val nextEpisode = parseNextEpisode(obj)
    val episodes: MutableList<Episode> = ArrayList()
    try {
      val seasons = obj.getJSONArray("seasons")
      for (i in 0 until seasons.length()) {
        val season = seasons.getJSONObject(i)
        val seasonNumber = season.getInt("season_number")
        if (seasonNumber > 0) {
          val episodeCount = season.getInt("episode_count")
          // A season without an air_date key throws here and ends the whole loop, not just this
          // season.
          val airDate: String = season.getString("air_date")
          // The first four-digit run of air_date becomes the aired year of every episode in the
          // season.
          val airYear = RegexUtil.findFirst(airDate, "\\d{4}")
          for (k in 0 until episodeCount) {
            // keep only episodes before the next one to air
            val seasonAired = nextEpisode == null || seasonNumber < nextEpisode.season
            val episodeAired = nextEpisode != null && seasonNumber == nextEpisode.season && k < nextEpisode.episode - 1
            if (episodeAired || seasonAired) {
              episodes.add(
                  Episode(
                      "${anime.tmdbId}_${seasonNumber}_${k + 1}", (k + 1).toString(),
                      season = seasonNumber, episode = k + 1, airedYear = airYear
                  )
              )
            }
          }
        }
      }
    } catch (e: JSONException) {
      ExceptionLogger.logException(e)
    }
    return episodes
  }

  /**
   * Builds one embed link from the imdb id alone, adding season, episode and type=series for a
   * series. Nothing is fetched, so exactly one link is emitted.
   */
  fun emitGdriveLinks(anime: Anime, episode: Episode, emitter: Emitter<List<LinkPlay>>) {
    val dbLink = if (anime.isMovie)
      "https://databasegdriveplayer.xyz/player.php?imdb=${anime.imdbId}"
    else
      "https://databasegdriveplayer.xyz/player.php?imdb=${anime.imdbId}&season=${episode.season}&episode=${episode.episode}&type=series"
    // The label pairs this loader's source code with a fixed host tag, the same pattern the other
    // builders follow.
    emitter.onNext(listOf(LinkPlay(dbLink, "[${getSource().animeSourceCode}][Gplayer]", isEmbed = true)))
  }

  /**
   * Asks the link service for this title by lower-cased name, season, episode and year, then emits
   * each returned link as its own one-element list. A failure is logged and stops further emits,
   * but links already emitted stay emitted.
   */
  fun emitSourceLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
    try {
      val url = RegexUtil.buildUrl(
          "name=${anime.name.toLowerCase(Locale.ROOT)}&ss=${episode.season}&ep=${episode.episode}&newkey1=-1&hash=YOUR_HASH&year=${anime.year}&hihi=YOUR_KEY"
      )
      val response = LinkClient
          .get()
          .fetch(url = url)
          .execute()
      response.body()!!
          .run {
            val links = this.getJSONArray("links")
            for (i in 0 until links.length()) {
              val link = links
                  .getJSONObject(i)
                  .getString("link")
                  .replace("\\\\(r|n)".toRegex(), "")
              emitter.onNext(
                  listOf(
                      LinkPlay(
                          link,
                          "[${getSource().animeSourceCode}][${RegexUtil.hostName(
                              link
                          )}]",
                          isEmbed = true
                      )
                  )
              )
            }
          }
    } catch (e: Exception) {
      ExceptionLogger.logException(e)
    }
  }

  /**
   * Returns null when next_episode_to_air is missing or not an object, which makes parseEpisodes
   * keep every season. That case is also logged.
   */
  fun parseNextEpisode(obj: JSONObject): Episode? {
    return try {
      val next = obj.getJSONObject("next_episode_to_air")
      val epNumber = next.getInt("episode_number")
      val seaNumber = next.getInt("season_number")
      // Only the season and episode numbers are read from this Episode by parseEpisodes.
      Episode("", "", episode = epNumber, season = seaNumber)
    } catch (e: JSONException) {
      ExceptionLogger.logException(e)
      null
    }
  }

  fun emitMoviesApiLinks(
    anime: Anime,
    episode: Episode,
    emitter: Emitter<List<LinkPlay>>
  ) {
    // The link uses the tmdb id, with season and episode joined by hyphens for a series, e.g.
    // tv/1399-2-5. One link is emitted with a fixed referer.
    val link: String = if (anime.isMovie)
      "https://moviesapi.club/movie/${anime.tmdbId}"
    else
      "https://moviesapi.club/tv/${anime.tmdbId}-${episode.season}-${episode.episode}"
    emitter.onNext(
        listOf(
            LinkPlay(
                link,
                "[${getSource().animeSourceCode}][MClub]",
                referer = "https://streamsrcs.2embed.cc/",
                isEmbed = true
            )
        )
    )
  }

  /**
   * Fetches the player page, pulls out the object literal passed in parentheses, parses it as JSON
   * and splits its file field on commas. Any failure leaves the list as it stands, and the list is
   * emitted exactly once, possibly empty.
   */
  fun emitSmashyLinks(
    anime: Anime,
    episode: Episode,
    emitter: Emitter<List<LinkPlay>>
  ) {
    var remoteLinks: MutableList<LinkPlay> = ArrayList()
    try {
      val origin = "https://embed.smashystream.com/playere.php?tmdb=${anime.tmdbId}"
      val refer =
        if (anime.isMovie) "https://embed.smashystream.com/fizzzz1.php?tmdb=${anime.tmdbId}"
        else "https://embed.smashystream.com/fizzzz1.php?tmdb=${anime.tmdbId}&season=${episode.season}&episode=${episode.episode}"
      val call = TmdbClient.get()
          .fetchPage(refer, origin)
      val htmlBody = HttpUtils.fetchText(call)
      // turn single-quoted keys into double-quoted JSON keys
      val cfb = "'([^']+)':".toRegex().replace(
          RegexUtil.findGroup(htmlBody, "\\((\\{(.|\\n)+\\})\\)", 1)
      ) { matchResult -> "\"" + matchResult.groupValues[1] + "\":" }
      val smashKey = JSONObject(cfb)
      ExceptionLogger.logDebug("SMASHYSTREAM", smashKey.toString())
      val stringfile = smashKey.getString("file")
      // An entry such as [720]http… gives quality 720 and the URL after the bracket. The entry is
      // added only when both parts come back non-empty.
      val files = stringfile.split(",")
      for (f in files) {
        val res = RegexUtil.findGroup(f, "\\[(\\d+)\\](http.+)", 1)
        val url = RegexUtil.findGroup(f, "\\[(\\d+)\\](http.+)", 2)
        if (res.isNotEmpty() && url.isNotEmpty()) {
          remoteLinks.add(LinkPlay(url, "[${getSource().animeSourceCode}][SStream]", quality = res.toInt(), referer = refer))
        }
      }
    } catch (e: Exception) {
      ExceptionLogger.logException(e)
    }
    emitter.onNext(remoteLinks)
  }

  /**
   * The order of these calls fixes the order in which link lists reach the emitter, and each
   * builder finishes before the next starts. The emitter is not completed here.
   */
  override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
    emitMoviesApiLinks(anime, episode, emitter)
    emitGdriveLinks(anime, episode, emitter)
    emitSmashyLinks(anime, episode, emitter)
    emitSourceLinks(episode, anime, emitter)
  }

  /**
   * Returns what fetchAnimeDetails stored, and lookingSeason plays no part. Before details are
   * fetched, this is whatever the Anime already held.
   */
  override fun fetchEpisodes(anime: Anime, lookingSeason: Int): List<Episode> = anime.episodes

  override fun getRelated(anime: Anime): Observable<List<Anime>> =
    Observable.create { emitter: Emitter<List<Anime>> -> fetchRecommendations(anime, this, emitter) }

  override fun getTrailers(anime: Anime): Observable<List<Trailer>> =
    Observable.create { emitter: Emitter<List<Trailer>> -> fetchTrailers(anime, this, emitter) }

  override fun getCast(anime: Anime): Observable<List<AnimeCast>> =
    Observable.create { emitter: Emitter<List<AnimeCast>> -> fetchCast(anime, this, emitter) }

  /**
   * The newest film of today's trending list that the user has not been shown yet, for the new-film
   * notification; it then counts as shown. When every one has been shown, the stream fails.
   */
  override val latestAnime: Observable<Anime?>
    get() = TmdbClient.get()
        .getTrending("movie", "day", apiKey, LanguageProvider.language(), 1)
        .map<Anime?> { pickLatestUnseen(it) }

  /**
   * Compares release date strings, which for yyyy-MM-dd order the same way as the dates. Items
   * with no known date sort as empty text and lose to any dated one. The chosen id is saved to the
   * seen list before it is returned.
   */
  private fun pickLatestUnseen(obj: JSONObject): Anime {
    // The release dates (yyyy-MM-dd) by id; the parsed titles keep only the year.
    val releases = HashMap<String, String>()
    val results = obj.getJSONArray("results")
    for (i in 0 until results.length()) {
      val item = results.getJSONObject(i)
      // Falls back to first_air_date when release_date is absent; optString gives empty text when
      // both are missing.
      releases[item.getInt("id").toString()] = item.optString("release_date", item.optString("first_air_date"))
    }
    // The seen list grows by one id per successful pick and is never trimmed here.
    val seen = PreferenceStore["seen_latest_anime", ArrayList<String>()]
    val latest = parseResponse(obj).filter { it.id !in seen }.maxByOrNull { releases[it.id].orEmpty() }
        ?: throw NoSuchElementException("every trending film has been shown")
    seen.add(latest.id)
    PreferenceStore.set("seen_latest_anime", seen)
    return latest
  }

  companion object {
    /**
     * 259,200,000 milliseconds, which is three days, since isReleased subtracts it from the
     * current time in milliseconds.
     */
    const val ACTIVE_THRESHOLD = 86400000 * 3

    fun isSupportedLanguage(language: String): Boolean {
      // Titles whose original language is de, ja or sv are left out of lists; every other code,
      // including an empty one, passes.
      return "de" != language && "ja" != language && "sv" != language
    }

    fun isAvailable(item: JSONObject): Boolean {
      return true
    }

    /** The titles of a list reply, under the names the list screens call it by. */
    fun parseMovies(response: JSONObject): List<Anime> = parseResponse(response)

    fun parseAnimeList(response: JSONObject): List<Anime> = parseResponse(response)

    /**
     * Reads the list from results, else items, else parts. If none exists, or any single item
     * throws, the error is logged and the result is empty, because addAll only runs after
     * parseResults returns.
     */
    fun parseResponse(response: JSONObject): List<Anime> {
      val items: MutableList<Anime> = ArrayList()
      try {
        val result =
          if (response.has("results")) response.getJSONArray("results")
          else response.getJSONArray(if (!response.has("items")) "parts" else "items")
        items.addAll(parseResults(result))
      } catch (e: Exception) {
        ExceptionLogger.logException(e)
      }
      return items
    }

    @Throws(ParseException::class, JSONException::class)
    fun parseResults(results: JSONArray): List<Anime> {
      val items: MutableList<Anime> = ArrayList()
      for (i in 0 until results.length()) {
        val item = results.getJSONObject(i)
        val hasName = item.has("original_name") or item.has("original_title")
        if (hasName && item.has("poster_path")) {
          val tmdbId = item.getInt("id")
            .toString()
          // An item counts as tv whenever first_air_date is present.
          val type = if (item.has("first_air_date")) "tv" else "movie"
          val name =
            if (item.has("name")) item.getString("name")
            else if (item.has("title")) item.getString("title")
            else item.getString("original_title")
          var orgName =
            if (item.has("original_name")) item.getString("original_name")
            else item.getString("original_title")
          val release =
            if (item.has("first_air_date")) item.getString("first_air_date")
            else if (item.has("release_date")) item.getString("release_date")
            else ""
          val year = RegexUtil.findFirst(release, "\\d{4}")
          val poster = "https://image.tmdb.org/t/p/w300_and_h450_bestv2" + item.getString(
              "poster_path"
          )
          // Takes the leading digits plus up to two decimals, e.g. 7.3456 gives 7.34. Any rating
          // below 1, such as 0.5, starts with 0 and is rejected below.
          val rating = RegexUtil.findFirst(
              item.getDouble("vote_average")
                  .toString(), "\\d*\\.?\\d{0,2}"
          )
          val origLanguage = item.getString("original_language")
          item.getString("overview")
          // Non-English titles use the localized name instead of the original. Everything from the
          // first opening to the last closing parenthesis is then cut, e.g. Name (US) becomes
          // Name.
          if ("en" != origLanguage) {
            orgName = name
          }
          orgName = orgName.replace("\\(.+\\)".toRegex(), "")
            .trim()
          val trimmedOrgName = orgName != name
          if (release.isNotEmpty()) {
            // only items released before the active threshold
            if (isReleased(release)) {
              if (isAvailable(item)) {
                if (isSupportedLanguage(origLanguage) && !rating.startsWith("0") && !poster.endsWith(
                        "null"
                    )
                ) {
                  items.add(
                      Anime(
                          id = tmdbId,
                          title = orgName,
                          thumb = poster,
                          isSingleAnime = "movie" == type,
                          score = rating,
                          year = year,
                          animeSource = AnimeSource.THEMOVIEDB
                      )
                  )
                }
              }
            }
          }
        }
      }
      return items
    }

    @Throws(ParseException::class)
    fun isReleased(release: String): Boolean {
      // Parses in the default locale and time zone. A malformed date such as a bare year throws
      // ParseException, which parseResponse logs. A title dated two days ago gives false; one
      // dated four days ago gives true.
      val dateFormat = SimpleDateFormat("yyyy-MM-dd")
      val date = dateFormat.parse(release)
      return date.time < System.currentTimeMillis() - ACTIVE_THRESHOLD
    }

    /**
     * Emits one list and then completes, even after a failure; a failure midway emits the cast
     * read up to that point.
     */
    private fun fetchCast(anime: Anime, loader: TmdbLoader, emitter: Emitter<List<AnimeCast>>) {
      val items: MutableList<AnimeCast> = ArrayList()
      try {
        val response = TmdbClient.get()
          .getCredits(anime.type, anime.tmdbId, loader.apiKey, LanguageProvider.language())
          .execute()
        val body = response.body()!!
        val cast = body.getJSONArray("cast")
        for (i in 0 until cast.length()) {
          val resultObject = cast.getJSONObject(i)
          items.add(
            AnimeCast(
              resultObject.getString("id"),
              resultObject.getString("cast_id"),
              resultObject.getString("credit_id"),
              resultObject.getString("name"),
              "https://www.themoviedb.org/t/p/w276_and_h350_face" + resultObject.getString(
                "profile_path"
              ),
              resultObject.getString("character")
            )
          )
        }
      } catch (e: Exception) {
        ExceptionLogger.logException(e)
      }
      emitter.onNext(items)
      emitter.onComplete()
    }

    /**
     * On failure nothing is emitted before completion, so subscribers see an empty stream rather
     * than an empty list.
     */
    private fun fetchGenres(loader: TmdbLoader, emitter: Emitter<List<AnimeItem>>) {
      try {
        val response = TmdbClient.get()
          .getGenres(loader.apiKey, LanguageProvider.language())
          .execute()
        val obj = response.body()!!
        val genres = obj.getJSONArray("genres")
        val movieGenres: MutableList<AnimeItem> = ArrayList()
        for (i in 0 until genres.length()) {
          val genre = genres.getJSONObject(i)
          movieGenres.add(
            AnimeItem(
              AnimeLink(
                genre.getInt("id")
                  .toString(), genre.getString("name"), HeaderProvider.headers(),
                AnimeSource.THEMOVIEDB
              )
            )
          )
        }
        emitter.onNext(movieGenres)
      } catch (e: Exception) {
        ExceptionLogger.logException(e)
      }
      emitter.onComplete()
    }

    /**
     * Each recommended item takes the requesting title's isMovie flag rather than its own. On
     * failure the stream completes without emitting a list.
     */
    private fun fetchRecommendations(anime: Anime, loader: TmdbLoader, emitter: Emitter<List<Anime>>) {
      try {
        val response = TmdbClient.get()
            .getRecommendations(anime.type, anime.tmdbId, loader.apiKey, LanguageProvider.language(), 1)
            .execute()
        val obj = response.body()!!
        val items: MutableList<Anime> = ArrayList()
        for (item in parseResponse(obj)) {
          item.isMovie = anime.isMovie
          items.add(item)
        }
        emitter.onNext(items)
      } catch (e: Exception) {
        ExceptionLogger.logException(e)
      }
      emitter.onComplete()
    }

    /**
     * Keeps only videos whose site is YouTube, storing their key and name. On failure it completes
     * without emitting, even if some trailers were already collected.
     */
    private fun fetchTrailers(anime: Anime, loader: TmdbLoader, emitter: Emitter<List<Trailer>>) {
      val trailers: MutableList<Trailer> = ArrayList()
      try {
        val response = TmdbClient.get()
            .getVideos(anime.type, anime.tmdbId, loader.apiKey, LanguageProvider.language())
            .execute()
        val body = response.body()!!
        val results = body.getJSONArray("results")
        for (i in 0 until results.length()) {
          val jsonObject = results.getJSONObject(i)
          if ("YouTube" == jsonObject.getString("site")) {
            trailers.add(Trailer(jsonObject.getString("key"), jsonObject.getString("name")))
          }
        }
        emitter.onNext(trailers)
      } catch (e: Exception) {
        ExceptionLogger.logException(e)
      }
      emitter.onComplete()
    }
  }
}
