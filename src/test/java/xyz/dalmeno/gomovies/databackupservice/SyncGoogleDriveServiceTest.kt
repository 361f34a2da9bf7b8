/*
 * Checks that the drive backup service, started with either its upload or its download action
 * while no account is signed in, stops itself and leaves the local favourites as they were. A
 * known title is marked favourite first so the list is not empty. Its ids are snapshotted before
 * either action runs and compared after both.
 */
package xyz.dalmeno.gomovies.databackupservice

import io.paperdb.Paper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Anime
import unnamed.AnimeDatabase

@RunWith(RobolectricTestRunner::class)
class SyncGoogleDriveServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun noSettings() {
        Paper.book().destroy()
    }

    @Test
    fun withNoGoogleAccountSignedInABackupOrARestoreStopsAtOnceAndLeavesTheDataAlone() {
        val database = AnimeDatabase.getInstance(context)
        database.setFavourite(Anime("1001", "Harbor Lights", "", true, "7.4"), true)
        // (the database outlives a test: what earlier tests saved may be there too)
        val favourites = database.favourites.map { it.id }
        for (action in listOf(SyncGoogleDriveService.ACTION_SYNC_TO_GOOGLE_DRIVE, SyncGoogleDriveService.ACTION_SYNC_FROM_GOOGLE_DRIVE)) {
            val intent = Intent(context, SyncGoogleDriveService::class.java).setAction(action)
            // startCommand(0, 1) delivers the intent after create() with no flags and start id 1;
            // idling the looper then lets any posted stop run.
            val service = Robolectric.buildService(SyncGoogleDriveService::class.java, intent).create().startCommand(0, 1).get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(action, shadowOf(service).isStoppedBySelf)
        }
        assertEquals(favourites, database.favourites.map { it.id })
    }
}
