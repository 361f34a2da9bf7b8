/*
 * Lists the playable or downloadable links for one episode of an anime and lets the user switch
 * episodes from a side drawer. onCreate sets up the toolbar, list and drawer, then selects the
 * first episode. Each selection (onEpisodeSelected) updates the title, cancels the old load
 * through reloadLinks and starts Loader.loadAllLinks with this activity as listener. Loader
 * answers through onLinksLoaded. Each batch has its file sizes resolved on an IO thread, is merged
 * on the main thread with the links already shown in playLinks, is sorted by quality and is
 * submitted to the adapter. Choosing a link calls onDownloadChosen, which hands it to
 * PlaybackHelper. startDownload sends the link, with its headers, to DownloadManager for the
 * current episode.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import unnamed.Anime
import unnamed.DownloadEpisodeAdapter
import unnamed.EpisodeState
import unnamed.LinkPlayListener
import unnamed.Logger
import unnamed.PermissionCallback
import unnamed.PermissionListener
import unnamed.PlaybackHelper
import xyz.dalmeno.gomovies.R
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.downloadmanager.DownloadManager
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.view.fragment.ChooseEpisodeFragment
import xyz.dalmeno.gomovies.view.widget.AllowChildInterceptTouchEventDrawerLayout

class DownloaderActivity : BaseActivity(), ChooseEpisodeFragment.EpisodeSelectListener,
    LinkPlayListener,
    PermissionListener {
    fun onPermissionGranted() {}

    lateinit var anime: Anime
    /**
     * Index into anime.episodes, set only through indexOfEpisode, which returns 0 for unknown ids.
     */
    private var episodeIndex = 0
    private lateinit var downloadManager: DownloadManager
    private val adapter = DownloadEpisodeAdapter()
    /**
     * Mirrors the list last submitted to the adapter; onLinksLoaded merges into it and reloadLinks
     * empties it.
     */
    private val playLinks = ArrayList<LinkPlay>()
    /**
     * A var because reloadLinks replaces it with the composite returned by Loader, after disposing
     * the old one.
     */
    private var disposables = CompositeDisposable()
    private val episodeState = EpisodeState()

    /**
     * Proceeds at once, with no extra prompt.
     */
    fun proceedWithPermission(permissionRequest: PermissionCallback) {
        permissionRequest.proceed()
    }

    fun showPermissionDialog() {
        val dialog = MaterialDialog(this)
        dialog.message(xyz.gl.topflix.R.string.alert_need_permissions)
        dialog.positiveButton(xyz.gl.topflix.R.string.allow)
        dialog.show()
    }

    override fun onDownloadChosen(linkPlay: LinkPlay) {
        PlaybackHelper.play(this, linkPlay)
    }

    /**
     * Only non-empty link fields become headers; for example, cookie "a=1" with empty referer,
     * origin and range gives a map holding only Cookie. The episode is taken from the current
     * episodeIndex.
     */
    fun startDownload(linkPlay: LinkPlay) {
        val headers = HashMap<String, String>()
        if (linkPlay.cookie.isNotEmpty()) {
            headers["Cookie"] = linkPlay.cookie
        }
        if (linkPlay.referer.isNotEmpty()) {
            headers["Referer"] = linkPlay.referer
        }
        if (linkPlay.origin.isNotEmpty()) {
            headers["Origin"] = linkPlay.origin
        }
        if (linkPlay.range.isNotEmpty()) {
            headers["Range"] = linkPlay.range
        }
        downloadManager.downloadEpisode(linkPlay, anime, anime.episodes[episodeIndex], headers)
    }

    override fun onLinksLoaded(links: List<LinkPlay>) {
        // Size lookups run on the IO scheduler. An exception stops the forEach at that link but
        // true is still emitted, so the remaining links keep their prior fileSize and the filter
        // below may drop them.
        val disposable: Disposable = Observable.create<Boolean> {
            try {
                links.forEach { linkPlay ->
                    linkPlay.updateFileSize()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            it.onNext(true)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                episodeState.clear()
                findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE
                val results = mutableListOf<LinkPlay>()
                results.addAll(playLinks)
                // Only links whose file size could be resolved are shown
                results.addAll(links.filter { link -> link.fileSize > 0 })
                // Existing and new links are interleaved by quality, highest first; for example,
                // shown 720 plus new 1080 and 480 gives 1080, 720, 480.
                val items = results.sortedByDescending { link -> link.quality }
                adapter.submitList(items)
                // playLinks takes the merged, sorted list so the next batch for this episode
                // merges against what is on screen.
                playLinks.clear()
                playLinks.addAll(items)
            }, {
                Logger.log(Exception(it))
            })
        disposables.add(disposable)
    }

    /**
     * Order matters: the index must be set before updateTitle and reloadLinks read it.
     */
    override fun onEpisodeSelected(epsId: String) {
        episodeIndex = indexOfEpisode(epsId)
        updateTitle()
        episodeState.reset()
        reloadLinks()
        closeEpisodeDrawer()
    }

    override fun onBackPressed() {
        if (isEpisodeDrawerOpen()) {
            closeEpisodeDrawer()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        anime = intent.getParcelableExtra("anime")!!
        setContentView(xyz.gl.topflix.R.layout.activity_downloader)
        setupToolbar()
        setupList()
        setupDrawer()
        // Starts the first link load immediately and throws if the anime has no episodes;
        // downloadManager is only assigned on the next line, so startDownload must not run before
        // onCreate finishes.
        onEpisodeSelected(anime.episodes[0].id)
        downloadManager = DownloadManager(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(xyz.gl.topflix.R.menu.menu_downloader, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            xyz.gl.topflix.R.id.episodes -> openEpisodeDrawer()
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val episodesMenu = menu!!.findItem(xyz.gl.topflix.R.id.episodes)
        // Single-anime titles hide the episodes item, since their drawer is locked open in
        // setupDrawer.
        episodesMenu.isVisible = !anime.isSingleAnime
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        PlaybackHelper.handlePermissionResult(this, requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Linear scan; if ids repeat, the first match wins.
     */
    private fun indexOfEpisode(epsId: String): Int {
        anime.episodes.forEachIndexed { index, episode ->
            if (episode.id == epsId) {
                return index
            }
        }
        // Unknown ids fall back to the first episode
        return 0
    }

    private fun closeEpisodeDrawer() {
        val drawer: AllowChildInterceptTouchEventDrawerLayout = findViewById(R.id.drawer)
        drawer.closeDrawer(GravityCompat.END)
    }

    private fun isEpisodeDrawerOpen(): Boolean {
        val drawer: AllowChildInterceptTouchEventDrawerLayout = findViewById(R.id.drawer)
        return drawer.isDrawerOpen(GravityCompat.END)
    }

    private fun reloadLinks() {
        // Clearing the old links before loading keeps the previous episode's links out of the
        // merge in onLinksLoaded.
        disposables.dispose()
        findViewById<MaterialProgressBar>(R.id.progressBar).visibility =
            View.VISIBLE
        playLinks.clear()
        adapter.submitList(listOf())
        // Later onLinksLoaded subscriptions are added to this new composite, so the next reload or
        // onDestroy cancels them too.
        disposables = Loader.loadAllLinks(this, anime, episodeIndex, this)
    }

    private fun openEpisodeDrawer() {
        val drawer: AllowChildInterceptTouchEventDrawerLayout =
            findViewById(R.id.drawer)
        drawer.openDrawer(GravityCompat.END)
    }

    private fun setupDrawer() {
        val drawer: AllowChildInterceptTouchEventDrawerLayout = findViewById(R.id.drawer)
        drawer.interceptTouchEventChildId = xyz.gl.topflix.R.id.seasonsView
        val fragment = ChooseEpisodeFragment.newInstance(anime)
        // The chooser fragment goes in the navigation container; the activity implements its
        // EpisodeSelectListener.
        supportFragmentManager.beginTransaction().replace(xyz.gl.topflix.R.id.navigation, fragment).commit()
        if (anime.isSingleAnime) {
            // Locked open, so a single anime keeps its episode panel visible and
            // closeEpisodeDrawer has no effect.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
        }
    }

    private fun setupList() {
        // The activity is the adapter's LinkPlayListener, so link picks come back to
        // onDownloadChosen.
        adapter.setListener(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun updateTitle() {
        supportActionBar!!.title = anime.title
        if (!anime.isSingleAnime) {
            val episode = anime.episodes[episodeIndex]
            val toolbar: Toolbar = findViewById(R.id.toolbar)
            // No zero padding: season 2, episode 5 gives "S2E5".
            toolbar.subtitle = "S" + episode.season + "E" + episode.episode
        }
    }

    companion object {

        fun start(context: Context, anime: Anime) {
            val intent = Intent(context, DownloaderActivity::class.java)
            // Stored under the "anime" key that onCreate reads with !!.
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }
    }
}
