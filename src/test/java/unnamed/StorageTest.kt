/*
 * Robolectric tests of AnimeDatabase and the settings stores: favourites and episode positions
 * saved and read back, the upgrade of a first-version database file, a favourites export and
 * import, AppConfig start-up from the bundled asset, and a source's base URL taken from the
 * config. Each test builds AnimeDatabase with its constructor on the application context and
 * starts with the Paper book destroyed.
 */
package unnamed

import io.paperdb.Paper
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.utils.AppConfig

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Before
    fun noSettingsYet() {
        // the settings store outlives a test in the same process: each test starts with none
        Paper.book().destroy()
    }

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The same id gives equal data, so favouritesExportAndImportRoundTrip can remove and re-add by
     * calling it again.
     */
    private fun anime(id: String) = Anime(id, "Title $id", "poster", false, "7.5", year = "2020")

    @Test
    fun favouriteAndEpisodePositionAreStoredAndReadBack() {
        val db = AnimeDatabase(context)
        val anime = anime("42")
        db.setFavourite(anime, true)
        assertTrue(db.isFavourite("42"))
        assertEquals(listOf("Title 42"), db.favourites.map { it.title })

        val episode = Episode("42_1_3", "3", season = 1, episode = 3)
        db.saveEpisodePosition(anime, episode, 30_000, 120_000)
        assertEquals(30_000L, db.getEpisodePosition(episode))
        // The progress is a percentage: 30,000 of 120,000 ms gives 25.
        assertEquals(25, db.getEpisodeProgress(episode))
        // the last save wins
        db.saveEpisodePosition(anime, episode, 60_000, 120_000)
        assertEquals(60_000L, db.getEpisodePosition(episode))

        db.setFavourite(anime, false)
        assertFalse(db.isFavourite("42"))
    }

    @Test
    fun aFirstVersionDatabaseGainsTheKeywordsAndCollectionsTables() {
        // the first schema had neither table
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("AnimeDb").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE favourite (id TEXT PRIMARY KEY, anime_json TEXT, updated_at INTEGER);")
            it.version = 1
        }
        val db = AnimeDatabase(context)
        // Saving and reading a keyword and reading the empty collections fail unless the upgrade
        // created both tables.
        db.saveKeyword("orbit")
        assertEquals(listOf("orbit"), db.keywords)
        assertTrue(db.collections.isEmpty())
    }

    @Test
    fun favouritesExportAndImportRoundTrip() {
        val db = AnimeDatabase(context)
        db.setFavourite(anime("1"), true)
        val exported = db.exportFavourites()
        // Removing the favourite after the export means only the import can bring it back.
        db.setFavourite(anime("1"), false)
        db.importFavourites(exported)
        assertTrue(db.isFavourite("1"))
    }

    @Test
    fun assetConfigIsReadAndStoredValuesOverrideDefaults() {
        var done = false
        // The callback sets done once start-up ends, whether or not the remote fetch succeeds.
        AppConfig.init(context) { done = true }
        // the bundled asset is imported before the network fetch
        assertEquals(listOf(AnimeSource.THEMOVIEDB), AppConfig.searchSources)
        // a JSON integer is read back as the Long the getter asks for
        assertEquals(3688L, AppConfig.timeLimitAdSplash)
        // The "initial_local" flag is read as set once the bundled asset has been imported.
        assertTrue(PreferenceStore["initial_local", false])

        PreferenceStore.set("check_version", false)
        assertFalse(AppConfig.isCheckVersion)
        // A key never stored returns the default passed in.
        assertEquals(7, PreferenceStore["never_set", 7])

        // the remote config cannot be reached here: start-up goes on all the same
        val deadline = System.currentTimeMillis() + 20_000
        // Polls the main looper for up to 20 s so the callback, posted there, can run.
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done)
    }

    @Test
    fun sourceBaseUrlComesFromTheConfigWhenSet() {
        // With no config value set, the default host is returned.
        assertEquals("https://api.themoviedb.org", AnimeSource.THEMOVIEDB.getUrl())
        AppConfig.setString("themoviedb", "http://127.0.0.1:9/tmdb")
        assertEquals("http://127.0.0.1:9/tmdb", AnimeSource.THEMOVIEDB.url)
    }
}
