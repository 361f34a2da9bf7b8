package xyz.dalmeno.gomovies.api

import io.paperdb.Paper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import unnamed.Anime
import xyz.dalmeno.gomovies.api.tmdb.TmdbLoader
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

@RunWith(RobolectricTestRunner::class)
class TmdbLoaderTest {
    private lateinit var server: StandInServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
        server = StandInServer().start()
        // This is written after the destroy, or the wipe would remove it.
        AppConfig.setString("themoviedb", server.url)
    }

    @After
    fun stop() = server.stop()

    /**
     * Each call asks the registry for a loader afresh.
     */
    private fun loader() = Loader.createLoader(context, AnimeSource.THEMOVIEDB)

    @Test
    fun searchesAFilmAndASeriesAndDetailsTheSeriesEpisodes() {
        val film = loader().search("harbor", "", 0, "")!!.single()!!
        assertEquals("Harbor Lights", film.title)
        assertTrue(film.isSingleAnime)
        assertEquals("2019", film.year)

        val series = loader().search("Quiet Valley", "", 0, "")!!.single()!!
        assertEquals("1001", film.id)
        assertEquals(false, series.isSingleAnime)

        val detailed = loader().fetchAnimeDetails(series)
        assertEquals("tt9200201", detailed.imdbId)
        assertEquals("A small-town doctor keeps the valley's secrets, season after season.", detailed.description)
        // specials (season 0) are left out; seasons 1 and 2 give 3 + 2 episodes
        assertEquals(listOf("2001_1_1", "2001_1_2", "2001_1_3", "2001_2_1", "2001_2_2"), detailed.episodes.map { it.key })
        assertEquals(listOf("2018", "2018", "2018", "2019", "2019"), detailed.episodes.map { it.airedYear })
        // The first value of the episodes stream equals the list the details fetch already filled
        // in.
        assertEquals(detailed.episodes, loader().getEpisodes(detailed).blockingFirst())
        // a series' cast is the series' own, not a film's of the same id
        assertEquals(listOf("Elena Marsh"), loader().getCast(detailed).blockingFirst().map { it.name })
    }

    @Test
    fun aFilmGetsOneEpisodeAndItsCollectionGenresCastAndTrailers() {
        val film = loader().search("orbit nine", "", 0, "")!!.single()!!
        val detailed = loader().fetchAnimeDetails(film)
        // A film's episode list holds its single entry.
        assertEquals(1, detailed.episodes.size)
        assertEquals("128 min", detailed.duration)
        assertEquals("6.9", detailed.rate)
        assertEquals(listOf("Action", "Science Fiction"), detailed.categories.map { it.title })
        assertEquals("7001", detailed.collection!!.id)
        assertEquals("collection", detailed.collection!!.type)

        assertEquals(listOf("Rosa Reyes"), loader().getCast(detailed).blockingFirst().map { it.name })
        // only YouTube videos are trailers
        assertEquals(listOf("https://www.youtube.com/watch?v=on_teaser1"), loader().getAnimeExtras(detailed).blockingFirst().map { it.linkOriginal })
        assertEquals(listOf("Orbit Ten"), loader().getRelatedAnimes(detailed).blockingFirst().map { it.title })
        // Genres come in the order the service lists them, not sorted.
        assertEquals(listOf("Action", "Drama", "Comedy", "Science Fiction"), loader().getGenres().blockingFirst().map { it.item!!.title })
    }

    @Test
    fun episodesStopBeforeTheNextOneToAir() {
        val series = loader().search("circuit", "", 0, "")!!.single()!!
        val detailed = loader().fetchAnimeDetails(series)
        assertEquals(listOf(1, 2, 3), detailed.episodes.map { it.episode })
    }

    @Test
    fun resultsNeedANamePosterAndAnOldEnoughReleaseInASupportedLanguage() {
        // Each item starts valid and English, and the lambda then removes or overrides one field
        // to break a single rule.
        fun item(id: Int, extra: JSONObject.() -> Unit) = JSONObject().put("id", id).put("title", "T$id")
            .put("original_title", "Orig $id (2001)").put("poster_path", "/p.jpg").put("release_date", "2001-01-01")
            .put("vote_average", 6.75).put("original_language", "en").put("overview", "").apply(extra)
        val results = JSONArray()
            .put(item(1) {})
            .put(item(2) { remove("poster_path") })
            .put(item(3) { put("release_date", "2999-01-01") })
            .put(item(4) { put("original_language", "ja") })
            .put(item(5) { put("vote_average", 0.5) })
            .put(item(6) { remove("release_date") })
            .put(item(7) { remove("title"); put("original_language", "fr"); put("name", "Localized") ; put("first_air_date", "2001-02-02") })
        val parsed: List<Anime> = TmdbLoader.parseResults(results)
        // Of seven items only 1 and 7 survive: 2 lacks a poster, 3 is released in the future, 4 is
        // in Japanese, 5's rating is too low and 6 has no release date.
        assertEquals(listOf("1", "7"), parsed.map { it.id })
        // an English original keeps its original name without the parenthesised part
        assertEquals("Orig 1", parsed[0].title)
        // The score is the rating's decimal text, 6.75 as given.
        assertEquals("6.75", parsed[0].score)
        assertTrue(parsed[0].isSingleAnime)
        // another language takes the localized name, and first_air_date makes it a series
        assertEquals("Localized", parsed[1].title)
        // Item 7 still has the shared release_date, yet first_air_date marks it a series.
        assertEquals(false, parsed[1].isSingleAnime)
    }

    @Test
    fun theRegistryServesTheFilmDatabaseAndRefusesASourceWithoutLoader() {
        assertTrue(Loader.createLoader(context, AnimeSource.THEMOVIEDB) is TmdbLoader)
        // runCatching captures the throw so its type can be checked.
        val failure = runCatching { Loader.createLoader(context, AnimeSource.IMDB) }.exceptionOrNull()
        assertTrue(failure is IllegalArgumentException)
    }
}
