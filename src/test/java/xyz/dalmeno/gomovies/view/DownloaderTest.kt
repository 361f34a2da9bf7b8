/*
 * Covers DownloaderActivity, which lists download links for an Anime, and its
 * ChooseEpisodeFragment drawer. The @Before method gives Robolectric's device a Wi-Fi network with
 * internet and mounted external storage, then points PreferenceStore at the server. film() fetches
 * full details through the loader so the activity gets the episodes. openDownloads waits for a
 * first row and then idles longer so later batches arrive before anything is counted. The drawer
 * test registers this instance on EventBus to collect the exceptions its subscribers throw.
 */
package xyz.dalmeno.gomovies.view

import io.paperdb.Paper
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import standin.StandInServer
import unnamed.Anime
import unnamed.PreferenceStore
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.bus.BusEvent
import xyz.dalmeno.gomovies.model.AnimeSource
import xyz.dalmeno.gomovies.view.fragment.ChooseEpisodeFragment
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun aDeviceOnWifiWithItsStorageMounted() {
        Paper.book().destroy()
        server.settings.forEach { (key, address) -> PreferenceStore.set(key, address) }
        PreferenceStore.set("checked", true)
        PreferenceStore.set("match_id", true)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The ConnectivityManager shadow will report these capabilities for the active network:
        // Wi-Fi transport with internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    private fun film(keyword: String): Anime {
        val loader = Loader.createLoader(context, AnimeSource.THEMOVIEDB)
        // search must yield exactly one title, since single() throws otherwise. fetchAnimeDetails
        // then loads that title's details.
        return loader.fetchAnimeDetails(loader.search(keyword, "", 0, "")!!.single()!!)
    }

    /** Opens the download screen for [anime] and waits for its links; the list of them. */
    private fun openDownloads(anime: Anime): Pair<ActivityController<DownloaderActivity>, RecyclerView> {
        val intent = Intent(context, DownloaderActivity::class.java).putExtra("anime", anime)
        val screen = Robolectric.buildActivity(DownloaderActivity::class.java, intent).setup()
        val list = screen.get().findViewById<RecyclerView>(R.id.list)
        val deadline = System.currentTimeMillis() + 20_000
        // The loop waits only for the first row, for up to 20 s. adapter!! assumes setup has
        // already attached an adapter.
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // the other sources' batches come in too: their HLS playlists are far under a MB, so stay out
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return screen to list
    }

    @Test
    fun aFilmsDownloadableLinkIsListedWithItsSizeEachTimeAndChoosingItQueuesTheFile() {
        val film = film("Harbor Lights")
        // The first screen is torn down through pause, stop and destroy before a second is opened,
        // so the count of 1 must hold again on a fresh activity.
        val (first, firstList) = openDownloads(film)
        assertEquals(1, firstList.adapter!!.itemCount)
        first.pause().stop().destroy()
        // opened again, the screen lists the same link
        val list = openDownloads(film).second
        assertEquals(1, list.adapter!!.itemCount)
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind the first row, which
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("720 - [CN][Mixdrop]", row.findViewById<TextView>(R.id.title).text.toString())
        // the host reports the 112-minute film's file at 112 MB
        assertEquals("112MB", row.findViewById<TextView>(R.id.size).text.toString())

        // The row's menu button opens a popup. The test then calls the popup's click listener
        // directly with the download item.
        row.findViewById<ImageButton>(R.id.menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.download))

        val downloads = context.getSystemService(DownloadManager::class.java)
        val cursor = downloads.query(DownloadManager.Query())
        // Exactly one download must be queued after one choice.
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        // The cursor's id column finds the enqueued request. Its shadow exposes the uri,
        // destination, title, description and headers set on it.
        val request = shadowOf(shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))))
        assertEquals(Uri.parse(server.url("mixdrop") + "/media/1001.mp4"), request.uri)
        // Files go under the public Downloads folder, in GoTV and then the title's folder.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GoTV/Harbor Lights")
        // a film's single "episode" has no name
        assertEquals(Uri.fromFile(File(folder, "_720_[CN][Mixdrop].mp4")), request.destination)
        assertEquals("Harbor Lights", request.title)
        assertEquals("_720_[CN][Mixdrop].mp4", request.description)
        // the link's one non-empty header, the embed page it came from
        assertEquals(listOf("Referer" to server.url("mixdrop") + "/e/1001"), request.requestHeaders.map { it.first to it.second })
    }

    /**
     * Filled by onFailure while this instance is registered on EventBus, which by default posts a
     * SubscriberExceptionEvent when a subscriber throws.
     */
    private val failures = ArrayList<Throwable>()

    @Subscribe
    fun onFailure(event: SubscriberExceptionEvent) {
        failures.add(event.throwable)
    }

    @Test
    fun aSeriesNeverWatchedShowsItsFirstSeasonsEpisodesInTheDrawerAcrossAViewRebuild() {
        val screen = Robolectric.buildActivity(DownloaderActivity::class.java,
            Intent(context, DownloaderActivity::class.java).putExtra("anime", film("Quiet Valley"))).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires the activity to hold exactly one ChooseEpisodeFragment once the looper
        // has idled.
        val drawer = screen.get().supportFragmentManager.fragments.filterIsInstance<ChooseEpisodeFragment>().single()
        fun episodes() = drawer.requireView().findViewById<RecyclerView>(R.id.episodesView).adapter!!.itemCount
        // A series never watched shows its first season, which has three episodes.
        assertEquals(3, episodes())

        // the current episode changes while the drawer's view is gone
        EventBus.getDefault().register(this)
        // commitNow detaches at once, so the drawer's view is already gone when the event is
        // posted. A subscriber that touches the view would throw, and the throw lands in failures.
        drawer.parentFragmentManager.beginTransaction().detach(drawer).commitNow()
        EventBus.getDefault().post(BusEvent.CHANGED_CURRENT_EPISODE)
        EventBus.getDefault().unregister(this)
        // An empty list means no subscriber threw while handling the event.
        assertEquals(emptyList<Throwable>(), failures)
        drawer.parentFragmentManager.beginTransaction().attach(drawer).commitNow()
        // Attaching again rebuilds the view, which must still list the first season's three
        // episodes.
        assertEquals(3, episodes())
        screen.pause().stop().destroy()
    }

    companion object {
        private val server by lazy { StandInServer().start() }
    }
}
