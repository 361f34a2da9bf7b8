/*
 * Checks the new-title push job under Robolectric: whether the job starts CheckNewAnimeService,
 * when its next run waits, and what single notification the service posts for a trending film not
 * yet seen. Each test starts from an emptied Paper store, with the companion server's addresses
 * written into PreferenceStore, an online Wi-Fi network, and a WorkManager whose executors run on
 * the calling thread. That WorkManager is installed as the delegate, so the app's own WorkManager
 * calls reach it. runJob drives the job, checkNewTitle drives the service alone, and waitingRuns
 * reads the scheduled delays back from the work database.
 */
package xyz.dalmeno.gomovies.job

import io.paperdb.Paper
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.bumptech.glide.Glide
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executor
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer
import unnamed.AnimeDatabase
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.view.DetailAnimeActivity

@RunWith(RobolectricTestRunner::class)
class PushNewMovieTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val zone = TimeZone.getDefault()
    private lateinit var workManager: WorkManagerImpl

    @Before
    fun anOnlineDeviceWithWorkManagerAndTheStandIn() {
        // Empties the default Paper book, which holds the settings, so last use, seen ids or the
        // push switch from an earlier test do not carry over.
        Paper.book().destroy()
        // Writes each setting the server names with its local address, so the job and the service
        // fetch from that server.
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        online(true)
        // WorkManager as the app configures it, run on the calling thread with an in-memory database
        val direct = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        workManager = WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(direct), true)
        // As the delegate, this instance is what WorkManager.getInstance returns, so scheduleWork
        // in the app enqueues into the database that waitingRuns reads.
        WorkManagerImpl.setDelegate(workManager)
    }

    @After
    fun restore() {
        // Without clearing the delegate, the next test's lookups would reach a WorkManager built
        // for this one.
        WorkManagerImpl.setDelegate(null)
        // clockAt replaces the process-wide default zone, so it is put back after every test.
        TimeZone.setDefault(zone)
    }

    /**
     * Gives the active network a Wi-Fi transport and adds or removes the internet capability,
     * which is all that differs between the online and offline cases below.
     */
    private fun online(internet: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        else shadowOf(wifi).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    /**
     * Stores the last use as epoch millis that many hours back; the Long factor keeps the product
     * in Long, so 25 hours gives now minus 90,000,000 ms.
     */
    private fun lastUsedHoursAgo(hours: Int) = PreferenceStore.set("last_used_app", System.currentTimeMillis() - hours * 3_600_000L)

    private fun runJob() {
        // The tag is what waitingRuns and cancelAllWorkByTag look up; once this request has run it
        // leaves ENQUEUED, so waitingRuns counts only runs the job schedules itself.
        workManager.enqueue(OneTimeWorkRequest.Builder(PushNewMovieJob::class.java).addTag("PushNewMovieJob").build())
        // Runs whatever the work posted to the main thread before the assertions look at started
        // services.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The delays of the job's runs waiting to come. */
    private fun waitingRuns() = workManager.getWorkInfosByTag("PushNewMovieJob").get().filter { it.state == WorkInfo.State.ENQUEUED }
        .map { workManager.workDatabase.workSpecDao().getWorkSpec(it.id.toString()).initialDelay }

    /** Runs the new-title check as the job starts it; the notifications it posted. */
    private fun checkNewTitle(): Pair<Service, List<Notification>> {
        // Only onCreate is called, so the check must get going from there and end by stopping
        // itself.
        val service = Robolectric.buildService(CheckNewAnimeService::class.java).create().get()
        val deadline = System.currentTimeMillis() + 15_000
        // The check works off the main thread, so each round idles the main looper and then sleeps
        // 20 ms of real time, until stopSelf or 15 s; on timeout the loop just returns what was
        // posted.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Returns every notification posted since the test began, which is why the seen-id test
        // cancels them between checks.
        return service to shadowOf(notifications).allNotifications
    }

    @Test
    fun aDayAfterTheLastUseTheNewestTrendingFilmIsNotifiedAndItsActionSavesItAsFavourite() {
        // 25 hours is past the one day the test name gives, so the job should start the check.
        lastUsedHoursAgo(25)
        runJob()
        // nextStartedService pops the earliest service intent started through the application
        // context.
        assertEquals(CheckNewAnimeService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        // the next run is set (tomorrow noon after a push)
        assertEquals(1, waitingRuns().size)

        val (_, posted) = checkNewTitle()
        // single() fails if the check posted none or more than one.
        val notification = posted.single()
        // of today's trending films, the latest released
        assertEquals("Orbit Ten", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("new_movies_channel", notification.channelId)
        // with its poster, from the image host the config gives
        assertNotNull(notification.getLargeIcon())
        assertEquals(DetailAnimeActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val favourite = notification.actions.single()
        assertEquals("Add to favourites", favourite.title.toString())
        // (the database outlives a test: it starts without the film here)
        val database = AnimeDatabase.getInstance(context)
        // The film must be absent first, or the favourite assertion would hold without the action
        // doing anything.
        database.favourites.filter { it.id == "1003" }.forEach { database.setFavourite(it, false) }
        // Sends the action's PendingIntent as a tap would, then idles so what it started runs.
        favourite.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(database.isFavourite("1003"))
    }

    @Test
    fun theJobChecksOnlyWhenOnlineAndTheAppUnusedForADayAndKeepsOneRunWaiting() {
        // Two hours is under a day: no service starts, yet the job still leaves one run waiting.
        lastUsedHoursAgo(2)
        runJob()
        assertNull(shadowOf(context).nextStartedService)
        assertEquals(1, waitingRuns().size)

        lastUsedHoursAgo(48)
        online(false)
        // Even 48 hours after last use, a network without internet keeps the check from starting.
        runJob()
        assertNull(shadowOf(context).nextStartedService)
        // the run already waiting is not doubled
        assertEquals(1, waitingRuns().size)
    }

    /** Sets the device's time zone so that its clock now reads [hour]:[minute]. */
    private fun clockAt(hour: Int, minute: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minutes from the UTC clock to the wanted clock, wrapped into 0..1439; at 10:00 UTC,
        // wanting 09:30 gives floorMod(-30, 1440) = 1410.
        var offset = Math.floorMod(hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)), 1440)
        // Offsets past 14 h are taken the other way round, so 1410 becomes -30, and every result
        // lies between -09:59 and +14:00.
        if (offset > 14 * 60) offset -= 1440
        // Builds a custom ID such as GMT-00:30; only hours and minutes are set, so the seconds of
        // the clock stay as they were.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)))
    }

    @Test
    fun theNextRunIsAtNoonHourlyTill14At20HourlyTill22ElseTomorrowNoonAndTomorrowNoonAfterAPush() {
        val minute = 60_000L
        // Each case is clock time, whether a push just happened, and the expected delay: 09:30
        // waits 150 min to noon, 13:20 waits 40 min to 14:00, 16:00 waits 240 min to 20:00, 21:15
        // waits 45 min to 22:00, 23:00 waits 780 min to tomorrow noon, and 09:00 after a push
        // waits 1620 min, 27 h, to tomorrow noon.
        val cases = listOf(
            Triple(9 to 30, false, 150 * minute), Triple(13 to 20, false, 40 * minute), Triple(16 to 0, false, 240 * minute),
            Triple(21 to 15, false, 45 * minute), Triple(23 to 0, false, 780 * minute), Triple(9 to 0, true, 1620 * minute)
        )
        for ((time, pushed, expected) in cases) {
            clockAt(time.first, time.second)
            // Calls scheduleWork directly, so the single waiting run is the one this call
            // enqueued.
            PushNewMovieJob.scheduleWork(context, pushed)
            val delay = waitingRuns().single()
            // the clock's seconds and the test's own time
            assertTrue("at $time pushed=$pushed: $delay ms, not $expected", delay in expected - 2 * minute..expected)
            // Cancelled work leaves ENQUEUED, so the next case again finds exactly one waiting
            // run.
            workManager.cancelAllWorkByTag("PushNewMovieJob")
        }
        // turned off, nothing is scheduled
        PreferenceStore.set("push_new_movie", false)
        PushNewMovieJob.scheduleWork(context, false)
        assertEquals(0, waitingRuns().size)
    }

    @Test
    fun eachTrendingFilmIsNotifiedOnceAndWhenAllWereTheCheckStopsQuietly() {
        // Marks film 1003 as seen, so the check must move on to the next trending film.
        PreferenceStore.set("seen_latest_anime", arrayListOf("1003"))
        assertEquals("Orbit Nine", checkNewTitle().second.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Clears the first notification so the second check's list holds only what it posts.
        notifications.cancelAll()

        // With all four ids seen, nothing is left to push; the service must still stop itself and
        // post nothing.
        PreferenceStore.set("seen_latest_anime", arrayListOf("1001", "1002", "1003", "1004"))
        val (service, posted) = checkNewTitle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, posted.size)
    }

    @Test
    fun whenThePosterCannotBeLoadedTheCheckStopsAllTheSame() {
        // an image loader with no poster in its cache, and an image host that has none
        Glide.tearDown()
        // The "tmdb" setting now points at a path of the server that the test expects to hold no
        // poster.
        PreferenceStore.set("tmdb", server.url("tmdb") + "/gone")
        // Holds only if the check reached stopSelf within the wait even though the image load did
        // not succeed.
        assertTrue(shadowOf(checkNewTitle().first).isStoppedBySelf)
    }

    companion object {
        /**
         * lazy starts one server on first use and shares it across this class's tests; its
         * settings give key and address pairs, and url(name) gives an address.
         */
        private val server by lazy { StandInServer().start() }
    }
}
