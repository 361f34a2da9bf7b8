/*
 * Plays the episodes of one Anime passed in the launching intent, choosing among several stream
 * links per episode and overlaying its own controls, subtitles, gestures, ads and
 * picture-in-picture. Startup runs onCreate's setup steps, then an optional start interstitial,
 * then an optional prompt to resume the last watched episode, then startPlayback, which asks
 * Loader for links. onLinksLoaded picks a link by preferred quality, and playCurrentLink builds an
 * ExoPlayer media source for it. Player callbacks enable the controls, resume the saved position,
 * move to the next link on errors and advance to the next episode on completion. A weakly
 * referenced Handler drives a 100 ms progress loop and the delayed hiding of controls, and
 * progress is written to AnimeDatabase whenever playback becomes ready.
 */
package xyz.dalmeno.gomovies.view

import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Rational
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.MediaItem
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlinx.android.synthetic.main.player.*
import unnamed.ActivityUtils
import unnamed.AdCallbacks
import unnamed.Anime
import unnamed.AnimeDatabase
import unnamed.AppEventBus
import unnamed.AppStatus
import unnamed.BaseAnalyticsListener
import unnamed.BufferUpdateListener
import unnamed.CompletionListener
import unnamed.Episode
import unnamed.EpisodeTracker
import unnamed.ExceptionLogger
import unnamed.ExitAdHelper
import unnamed.InterstitialAdHelper
import unnamed.LinkPlayListener
import unnamed.PlayerControlListener
import unnamed.PlayerPreferences
import unnamed.PreparedListener
import unnamed.ScreenUtils
import unnamed.Subtitle
import unnamed.SubtitleSettings
import unnamed.TimeFormatter
import unnamed.UserAgentProvider
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.ads.BannerWrapper
import xyz.dalmeno.gomovies.ads.OfferRemoveAds
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.bus.BusEvent
import xyz.dalmeno.gomovies.model.LinkPlay
import xyz.dalmeno.gomovies.opensubtitle.SubtitleProcessor
import xyz.dalmeno.gomovies.opensubtitle.ui.ChooseSubtitleDialogFragment
import xyz.dalmeno.gomovies.utils.AppConfig
import xyz.dalmeno.gomovies.utils.ScreenOrientationPlayer
import xyz.dalmeno.gomovies.view.fragment.ChooseEpisodeFragment
import xyz.dalmeno.gomovies.view.widget.HandleGesturePlayer

/**
 * Activity that also receives player, gesture, episode-drawer, link-loader and subtitle-style
 * callbacks itself, so most state lives in the fields below and is shared by those callbacks.
 */
class AnimePlayer : BaseActivity(), BufferUpdateListener, PreparedListener,
    CompletionListener, HandleGesturePlayer.GestureListener, ChooseEpisodeFragment.EpisodeSelectListener,
    LinkPlayListener, PlayerControlListener {

    private lateinit var mAnime: Anime
    /**
     * Index into mCurrentEpisode.links of the link being played; reset to 0 for each episode and
     * advanced by onPlayerError.
     */
    private var linkIndex: Int = 0
    /**
     * Millisecond position to seek to once the next source is prepared; loaded from the database
     * for each episode and overwritten when switching links mid-play.
     */
    private var resumePosition: Long = 0

    /**
     * Length in milliseconds of the prepared video, taken in onPrepared; while it is 0,
     * updateProgress skips its UI update and the seek bar maps every drag to position 0.
     */
    private var duration: Long = 0
    private lateinit var mAnimeDb: AnimeDatabase
    /**
     * Index into mAnime.episodes of the episode to play; startPlayback checks it against the list
     * size.
     */
    private var episodePosition: Int = 0
    private lateinit var mCurrentEpisode: Episode
    /**
     * Video size from onVideoSizeChanged; 0 until the first size arrives, which keeps the
     * picture-in-picture menu item hidden.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Zoom factor that makes the video fill the screen, computed by refreshScale; while it is 0
     * the full screen toggle does nothing.
     */
    private var fitScale: Float = 0F
    private lateinit var handleGesturePlayer: HandleGesturePlayer
    private lateinit var pictureInPictureParamsBuilder: PictureInPictureParams.Builder
    private var uiFlags: Int = 0
    /**
     * Set by onStop when playback was running, so onStart knows to restart it.
     */
    private var resumeOnStart = false
    private var hasNavBar: Boolean = false
    /**
     * Milliseconds the controls stay visible before MSG_HIDE_CONTROLS hides them; raised to 15000
     * when the device has a navigation bar.
     */
    private var delayMillis: Long = 10000
    private lateinit var interstitialStartPlayer: InterstitialAdHelper

    /**
     * Holds the running link load; replaced on each startPlayback and disposed on episode change
     * and in onDestroy.
     */
    private var loaderDisposable = CompositeDisposable()
    private val episodeTracker = EpisodeTracker()

    /**
     * Created on first use, once the activity exists as a Context.
     */
    private val subtitleProcessor by lazy { SubtitleProcessor.getInstance(this) }
    private var subtitles = ArrayList<Subtitle>()

    /**
     * Handler that updates the playback progress and hides the controls
     */
    private class UiHandler(private val reference: WeakReference<AnimePlayer>) : Handler() {
        // Holds the activity only weakly, so queued messages do not keep a finished activity
        // alive; messages that arrive after it has been collected are dropped.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Each progress message runs updateProgress, which posts the next one, so a single
                // message starts a loop that lasts until MSG_UPDATE_PROGRESS is removed.
                MSG_UPDATE_PROGRESS -> {
                    if (reference.get() != null) {
                        (reference.get() as AnimePlayer).updateProgress()
                    }
                }
                MSG_HIDE_CONTROLS -> {
                    // Hiding restores the full immersive system bar state as well as sliding the
                    // controls out.
                    if (reference.get() != null) {
                        val animePlayer = reference.get() as AnimePlayer
                        animePlayer.setImmersive()
                        animePlayer.hideControls()
                    }
                }
            }
        }
    }

    private var subtitleDisposable = CompositeDisposable()

    private lateinit var delayHandler: UiHandler

    /**
     * Public accessor used by the seek bar, drawer and exit dialog listeners; returns 10000 or
     * 15000 depending on checkNotchAndDelay.
     */
    fun getDelayMillis(): Long {
        return delayMillis
    }

    /**
     * Applies the current SubtitleSettings to subtitleView; runs before every subtitle load and
     * whenever the style changes. The long-click listener consumes long presses on the subtitle
     * text.
     */
    override fun onSubtitleStyleChanged() {
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SubtitleSettings.getTextSize())
        subtitleView.setTypeface(null, if (SubtitleSettings.isBold()) Typeface.BOLD else Typeface.NORMAL)
        subtitleView.setBackgroundColor(if (SubtitleSettings.hasBackground()) Color.BLACK else Color.TRANSPARENT)
        subtitleView.setOnLongClickListener { true }
    }

    /**
     * Order matters: extras must be read before anything touches the lateinit mAnime, and the
     * handler must exist before listeners that post to it. setContentView must precede any view
     * access, and the start interstitial must be created before checkAdAndPlay uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(Color.parseColor("#90000000"))
        setImmersiveMode()
        readIntentExtras()
        mAnimeDb = AnimeDatabase.getInstance(this@AnimePlayer)
        delayHandler = UiHandler(WeakReference(this@AnimePlayer))
        setContentView(R.layout.player)
        applyOrientation()
        checkNotchAndDelay()
        setupToolbar()
        setupPlaceholder()
        setupPlayerListeners()
        setupGesture()
        initEventsClick()
        initPipBuilder()
        setupDrawer()
        setupBanner()
        initStartInterstitial()
        checkAdAndPlay()
    }

    /**
     * Shows a small banner only when the config flag is on, the build is a release type and the
     * user is not premium; in every other case the banner view is hidden.
     */
    private fun setupBanner() {
        if (AppConfig.isShowBannerInBottomEpisodes && AppStatus.isReleaseType()
            && !AppStatus.isPremium()) {
            banner.setSize(BannerWrapper.BannerSize.SMALL)
            banner.setAdConfig(AppConfig.adReturn)
            banner.setOfferRemoveAds(OfferRemoveAds.SMALL_BANNER)
            banner.loadAd()
        } else {
            banner.isVisible = false
        }
    }

    /**
     * Starts loading the start-of-play interstitial early, so it may already be loaded when
     * checkAdAndPlay asks; called again for each new intent.
     */
    private fun initStartInterstitial() {
        val interstitial = InterstitialAdHelper(this)
        interstitialStartPlayer = interstitial
        interstitial.setAdConfig(AppConfig.adConfigStartPlay)
        interstitialStartPlayer.load()
        ExceptionLogger.log("AnimePlayer", "initRewardedAdStartPlayer ${AppConfig.adConfigStartPlay}")
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun initPipBuilder() {
        // The builder is created only when the device supports picture-in-picture; enterPip and
        // the menu item check the same feature before using it.
        if (supportsPip()) {
            pictureInPictureParamsBuilder = PictureInPictureParams.Builder()
        }
    }

    /**
     * Reads the saved orientation preference, locks the activity to it and pads the episode drawer
     * by the status bar height at the top, plus the navigation bar height on the right in
     * landscape. The button icon follows the same mapping as onClickChangeOrientation: the
     * portrait-lock icon while landscape, the landscape-lock icon otherwise.
     */
    private fun applyOrientation() {
        val orientation = PlayerPreferences.getScreenOrientation(this)
        if (orientation == ScreenOrientationPlayer.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            navigation.setPadding(0, ScreenUtils.getStatusBarHeight(this), ScreenUtils.getNavigationBarHeight(this), 0)
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            navigation.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
        }
        screenOrientation.setImageResource(
            if (orientation == ScreenOrientationPlayer.LANDSCAPE)
                R.drawable.ic_screen_lock_portrait_white_24dp
            else
                R.drawable.ic_screen_lock_landscape_white_24dp
        )
    }

    private fun supportsPip(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    /**
     * With a navigation bar, the auto-hide delay becomes 15 seconds instead of 10; hasNavBar also
     * turns on the key handling in onKeyDown.
     */
    private fun checkNotchAndDelay() {
        hasNavBar = ScreenUtils.hasNavigationBar(this)
        if (hasNavBar) {
            delayMillis = 15000
        }
    }

    /**
     * Returns the position of the first episode whose id matches; an unknown id yields 0, so the
     * first episode plays instead.
     */
    private fun findEpisodeIndex(epsId: String): Int {
        mAnime.episodes.forEachIndexed { index, episode ->
            if (episode.id == epsId) {
                return index
            }
        }
        return 0
    }

    /**
     * The class loader is set so the Anime parcelable can be unmarshalled. A missing "anime" extra
     * throws; with no extras at all, mAnime stays uninitialized and its first read during onCreate
     * throws.
     */
    private fun readIntentExtras() {
        intent.extras?.run {
            classLoader = AnimePlayer::class.java.classLoader
            mAnime = this.getParcelable<Anime>("anime")!!
            episodePosition = this.getInt("position_episode", 0)
        }
    }

    /**
     * When the start interstitial is enabled and the ad is shown, playback begins only after it
     * closes. Playback starts at once when the ad is not loaded yet or the user is premium, and
     * the other ad callbacks do nothing. With the flag off, playback starts directly.
     */
    private fun checkAdAndPlay() {
        ExceptionLogger.log("AnimePlayer", mAnime.episodes.toString())
        if (AppConfig.isShowInterstitialStartPlayer) {
            interstitialStartPlayer.setAdListener(object : AdCallbacks.Listener {
                override fun onAdFailedToLoad() {

                }

                override fun onAdLoaded() {

                }

                override fun onAdClosed() {
                    ExceptionLogger.log("AnimePlayer", "onAdClosed")
                    startPlayWithCheckRecent()
                }

                override fun onAdRewarded() {

                }

                override fun onAdClicked() {

                }

                override fun onAdShowed() {

                }

            })
            if (interstitialStartPlayer.isLoaded() && !AppStatus.isPremium()) {
                interstitialStartPlayer.show()
            } else {
                startPlayWithCheckRecent()
            }
        } else {
            startPlayWithCheckRecent()
        }
    }

    /**
     * If the database lists this anime as a recent play, the index of the last watched episode id
     * is found; when no episode matches, it stays 0. The user is asked only when that index
     * differs from the requested one: continue switches to the last watched episode, the other
     * button keeps the requested one. Example: requested index 0 and last watched id at index 3
     * prompt with the season and episode of index 3.
     */
    private fun startPlayWithCheckRecent() {
        toolbar.title = mAnime.title
        // Pauses any current video while the choice is pending.
        videoView.pause()
        if (mAnimeDb.isRecentPlay(mAnime.id)) {
            // Ask continue play last eps
            val lastEpsId = mAnimeDb.getLastEpisode(mAnime.id)
            var lastEpsIndex = 0
            // A later duplicate id overwrites an earlier match, so the last matching index wins.
            mAnime.episodes.forEachIndexed { index, episode ->
                if (episode.id == lastEpsId) {
                    lastEpsIndex = index
                }
            }
            if (lastEpsIndex != episodePosition) {
                MaterialDialog(this).show {
                    val lastEpisode = mAnime.episodes[lastEpsIndex]
                    val lastEps = "S${lastEpisode.season}E${lastEpisode.episode}"
                    message(text = getString(R.string.ask_continue_play_last_eps).replace("{last_eps}", lastEps))
                    positiveButton(R.string.play_continue) {
                        episodePosition = lastEpsIndex
                        startPlayback()
                        dismiss()
                    }
                    negativeButton(R.string.play_over) {
                        startPlayback()
                        dismiss()
                    }
                }
            } else {
                startPlayback()
            }
        } else {
            startPlayback()
        }
    }

    /**
     * An out-of-range episodePosition only shows the error dialog. Otherwise the controls are
     * disabled until onPrepared re-enables them, the spinner shows and speed resets to 1x. The
     * saved position goes into resumePosition, and a new link load starts whose results arrive in
     * onLinksLoaded.
     */
    private fun startPlayback() {
        ExceptionLogger.log("AnimePlayer", "$episodePosition ${mAnime.episodes.size}")
        if (episodePosition < mAnime.episodes.size) {
            play.isEnabled = false
            seekbar.isEnabled = false
            rewind10.isEnabled = false
            foward10.isEnabled = false
            playbackSpeed.isEnabled = false
            seekbar.isEnabled = false
            seekbar.secondaryProgress = 0
            seekbar.progress = 0
            progress.visibility = View.VISIBLE
            videoView.setPlaybackSpeed(1F)
            videoView.pause()
            mCurrentEpisode = mAnime.episodes[episodePosition]
            linkIndex = 0
            // The toolbar subtitle shows SxEy when a season number is set and the episode name
            // otherwise; single-title anime leave the subtitle untouched.
            if (!mAnime.isSingleAnime) {
                if (mCurrentEpisode.season > 0) {
                    toolbar.subtitle = "S${mCurrentEpisode.season}E${mCurrentEpisode.episode}"
                } else {
                    toolbar.subtitle = "Ep ${mCurrentEpisode.name}"
                }
            }
            resumePosition = mAnimeDb.getEpisodePosition(mCurrentEpisode)
            // Link loading still running for the episode before must not hand its links to this one.
            loaderDisposable.dispose()
            loaderDisposable = Loader.loadAllLinks(this, mAnime, episodePosition, this@AnimePlayer)
        } else {
            showErrorDialog()
        }
    }

    /**
     * New links with empty URLs are dropped, duplicates by URL within this batch are removed, and
     * the rest are sorted by quality and appended after any links the episode already has.
     * Example: a batch of 720, 360 and 720, where the two 720 entries share one URL, adds 360 and
     * then 720.
     */
    override fun onLinksLoaded(links: List<LinkPlay>) {
        ExceptionLogger.log("AnimePlayer", "${mCurrentEpisode.links.size} ${links.size} $links")
        mCurrentEpisode.links = mCurrentEpisode.links + links.playableLinks
            .distinctBy { it.link }
            .sortedWith(QualityComparator())
        episodeTracker.markLoaded()
        quality.isVisible = mCurrentEpisode.links.isNotEmpty()
        // Check if play auto
        if (!videoView.isPlaying && ActivityUtils.isActive(this)) {
            if (PlayerPreferences.isPreferHighQuality(this)) {
                linkIndex = findLinkAtLeast720()
            } else {
                linkIndex = findLinkAtLeast360()
            }
            playCurrentLink()
        }
    }

    /**
     * Keeps only links with a non-empty URL, in their original order.
     */
    private val List<LinkPlay>.playableLinks: List<LinkPlay>
        get() {
            val playable = mutableListOf<LinkPlay>()
            for (linkPlay in this@playableLinks){
                if(linkPlay.link.isNotEmpty()) playable.add(linkPlay)
            }
            return playable
        }

    /**
     * compareValues on the negated qualities, with the arguments swapped, orders links by
     * ascending quality. For 1080 against 720 it compares -720 with -1080 and returns positive,
     * which places 1080 after 720.
     */
    private class QualityComparator : Comparator<LinkPlay> {
        override fun compare(o1: LinkPlay, o2: LinkPlay): Int {
            return compareValues(-o2.quality, -o1.quality)
        }
    }

    /**
     * Returns the first link with quality of at least 360. If none reaches that, it returns the
     * last index, and with no links the current linkIndex. Example: qualities 240, 480, 720 give
     * 1; qualities 240, 300 also give 1, as the last index.
     */
    private fun findLinkAtLeast360(): Int {
        mCurrentEpisode.links.forEachIndexed { index, link ->
            if (link.quality >= 360) {
                return index
            }
        }
        return if (mCurrentEpisode.links.isNotEmpty()) mCurrentEpisode.links.size - 1 else linkIndex
    }

    /**
     * Returns the first link with quality of at least 720, or the current linkIndex when none
     * reaches it. Example: 480, 720, 1080 gives 1; 360, 480 keeps linkIndex, which startPlayback
     * set to 0.
     */
    private fun findLinkAtLeast720(): Int {
        mCurrentEpisode.links.forEachIndexed { index, link ->
            if (link.quality >= 720) {
                return index
            }
        }
        return linkIndex
    }

    /**
     * Reruns after invalidateOptionsMenu from onVideoSizeChanged, so picture-in-picture appears
     * only once a video size is known; the episodes entry is hidden for single-title anime.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.pip)?.isVisible = videoWidth > 0 && supportsPip()
        menu?.findItem(R.id.episodes)?.isVisible = !mAnime.isSingleAnime
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Re-enables the controls that startPlayback disabled, shows the duration, hides the UI and
     * resets the zoom. The saved position is applied only when it lies strictly between 0 and the
     * duration, so an unplayed or finished episode starts from the beginning.
     */
    override fun onPrepared() {
        play.isEnabled = true
        foward10.isEnabled = true
        rewind10.isEnabled = true
        seekbar.isEnabled = true
        playbackSpeed.isEnabled = true
        duration = videoView.duration
        total.text = TimeFormatter.format(duration)
        hideControls()
        setImmersive()
        updateSpeedLabel()
        resetVideoScale()

        // Resume play
        if (resumePosition in 1 until duration) {
            videoView.seekTo(resumePosition)
        }
    }

    private fun hideAllUi() {
        setImmersive()
        hideControls()
    }

    private fun updateSpeedLabel() {
        playbackSpeed.text = "${videoView.playbackSpeed}X"
    }

    private fun initEventsClick() {
        // The seek bar value is treated as a percentage of the duration: with a 1,200,000 ms
        // video, progress 25 seeks to 300,000 ms. Only user drags seek; touching the bar cancels
        // auto-hide and releasing it schedules it again.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val newPosition = (duration * progress) / 100L
                    videoView.seekTo(newPosition)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                delayHandler.removeMessages(MSG_HIDE_CONTROLS)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                delayHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, getDelayMillis())
            }
        })

        // Lists each link as quality and label; choosing a different one keeps the current
        // position in resumePosition and reloads. Showing the dialog pauses playback and stops
        // auto-hide; dismissing it restarts playback and schedules hiding.
        quality.setOnClickListener {
            MaterialDialog(this@AnimePlayer).show {
                if (mCurrentEpisode.links.isNotEmpty()) {
                    val option = arrayListOf<String>()
                    mCurrentEpisode.links.forEach { link ->
                        option.add("${link.quality} - ${link.label}")
                    }
                    title(R.string.choose_qualities)
                    listItemsSingleChoice(items = option, initialSelection = linkIndex) { _, index, text ->
                        ExceptionLogger.log("AnimePlayer", "$index $text")
                        if (index != linkIndex) {
                            linkIndex = index
                            resumePosition = videoView.currentPosition
                            playCurrentLink()
                        }
                    }
                    positiveButton(R.string.play)
                    negativeButton(R.string.cancel)
                    onDismiss {
                        videoView.start()
                        scheduleHideUi()
                    }
                    onShow {
                        videoView.pause()
                        delayHandler.removeMessages(MSG_HIDE_CONTROLS)
                    }
                }
            }
        }

        play.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
            } else {
                videoView.start()
            }
        }

        // Jumps 10 seconds forward, clamped to the duration; the rewind button below clamps at 0.
        foward10.setOnClickListener {
            var newPosition = videoView.currentPosition + 10000
            if (newPosition > videoView.duration) {
                newPosition = videoView.duration
            }
            videoView.seekTo(newPosition)
        }

        rewind10.setOnClickListener {
            var newPosition = videoView.currentPosition - 10000
            if (newPosition < 0) {
                newPosition = 0L
            }
            videoView.seekTo(newPosition)
        }

        // The dialog receives the current speed, and its callback applies the chosen speed and
        // updates the label.
        playbackSpeed.setOnClickListener {
            showPlaybackSpeedDialog(videoView.playbackSpeed) { speed ->
                videoView.setPlaybackSpeed(speed)
                playbackSpeed.text = "${speed}X"
            }
        }
    }

    /**
     * Puts the episode list fragment into the navigation drawer and suspends auto-hide while the
     * drawer is open, rescheduling it on close. Exceptions during setup are printed and not
     * rethrown.
     */
    private fun setupDrawer() {
        try {
            val fragment: Fragment = ChooseEpisodeFragment.newInstance(mAnime)
            supportFragmentManager.beginTransaction()
                .replace(R.id.navigation, fragment)
                .commit()

            drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerClosed(drawerView: View) {
                    delayHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, getDelayMillis())
                }

                override fun onDrawerOpened(drawerView: View) {
                    delayHandler.removeMessages(MSG_HIDE_CONTROLS)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the video's own aspect ratio; if building or entering with that ratio throws, it
     * retries with 16:9. Does nothing when picture-in-picture is unsupported.
     */
    private fun enterPip() {
        if (supportsPip()) {
            videoView ?: return
            hideControls()
            try {
                val rational = Rational(videoWidth, videoHeight)
                pictureInPictureParamsBuilder.setAspectRatio(rational).build()
                enterPictureInPictureMode(pictureInPictureParamsBuilder.build())
            } catch (e: Exception) {
                e.printStackTrace()
                val rational = Rational(16, 9)
                pictureInPictureParamsBuilder.setAspectRatio(rational).build()
                enterPictureInPictureMode(pictureInPictureParamsBuilder.build())
            }
        }
    }

    /**
     * Controls stay hidden while in picture-in-picture and are shown again, with auto-hide
     * scheduled, on return.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            hideControls()
        } else {
            showControls()
            delayHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, delayMillis)
        }
    }

    /**
     * Needs mAnime already read; the toolbar becomes the action bar so the options menu and the
     * home button work.
     */
    private fun setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        toolbar.title = mAnime.title

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupPlaceholder() {

    }

    /**
     * The analytics listener drives the spinner, the play icon, the progress loop, the link
     * fallback and the zoom factor from player events.
     */
    private fun setupPlayerListeners() {
        videoView.setOnBufferUpdateListener(this)
        videoView.setOnPreparedListener(this)
        videoView.setOnCompletionListener(this)
        videoView.setAnalyticsListener(object : BaseAnalyticsListener() {
            override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int){
                // Every entry into the ready state saves progress and announces the current
                // episode, so pausing and resuming also persist the position.
                when (playbackState) {
                    Player.STATE_BUFFERING -> progress.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        progress.visibility = View.GONE
                        // Playing starts the progress loop and pausing stops it, tying the 100 ms
                        // updates to actual playback.
                        if (playWhenReady) {
                            play.setImageResource(R.drawable.ic_pause_white_24dp)
                            delayHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS)
                        } else {
                            play.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                            delayHandler.removeMessages(MSG_UPDATE_PROGRESS)
                        }
                        saveProgress()
                        AppEventBus.getDefault().post(BusEvent.CHANGED_CURRENT_EPISODE)
                    }
                }

            }

            // On a playback error, the next link is tried, from the current position when that is
            // past 0. When the failing link is the last one, nothing further happens. Example:
            // with 3 links, errors on 0 and 1 move to 1 and 2, and an error on 2 is left as is.
            override fun onPlayerError(eventTime: AnalyticsListener.EventTime,
                error: ExoPlaybackException) {
                if (linkIndex < mCurrentEpisode.links.size - 1) {
                    linkIndex++
                    if (videoView.currentPosition > 0) {
                        resumePosition = videoView.currentPosition
                    }
                    playCurrentLink()
                    Toast.makeText(this@AnimePlayer, R.string.retry_another_link, Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Surface?) {
                progress.visibility = View.GONE
            }

            // Stores the size, recomputes fitScale and refreshes the menu so the
            // picture-in-picture item can appear.
            override fun onVideoSizeChanged(
                eventTime: AnalyticsListener.EventTime,
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ){
                videoWidth = width
                videoHeight = height
                refreshScale()
                ExceptionLogger.log("onVideoSizeChanged", fitScale.toString())
                invalidateOptionsMenu()
            }
        })
    }

    /**
     * Every touch on the video goes to the gesture handler and is consumed; lifting the finger
     * hides the volume or brightness overlay.
     */
    private fun setupGesture() {
        handleGesturePlayer = HandleGesturePlayer(this, videoView, this)
        videoView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                infoSwipe.visibility = View.GONE
            }
            handleGesturePlayer.handleTouch(event)
            true
        }
    }

    // Scale at which the video fills the whole screen
    private fun refreshScale() {
        // First takes the smaller of the width and height ratios, which fits the whole video
        // inside the screen, then the factor that stretches the fitted size to fill the side it
        // leaves short. Example: a 2400x1080 screen and a 1920x1080 video give ratios 1.25 and
        // 1.0, a fitted width of 1920, and fitScale 2400 / 1920 = 1.25.
        var ratio = ScreenUtils.getScreenWidth(this).toFloat() / videoWidth
        val heightRatio = ScreenUtils.getScreenHeight(this).toFloat() / videoHeight
        if (!(heightRatio > ratio)) {
            ratio = heightRatio
        }
        val scaledWidth = videoWidth * ratio
        val scaledHeight = videoHeight * ratio
        fitScale = if (scaledWidth < ScreenUtils.getScreenWidth(this)) {
            ScreenUtils.getScreenWidth(this) / scaledWidth
        } else {
            ScreenUtils.getScreenHeight(this) / scaledHeight
        }
    }

    /**
     * The overlay appears only when the volume gesture is enabled in preferences; progress is
     * shown as a bare number.
     */
    override fun onVolumeChanged(progress: Int) {
        if (PlayerPreferences.isVolumeGestureEnabled(this)) {
            infoSwipe.visibility = View.VISIBLE
            infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_volume_up_white_96dp
                ), null, null, null
            )
            infoSwipe.text = progress.toString()
        }
    }

    /**
     * Same as onVolumeChanged, for the brightness gesture and icon.
     */
    override fun onBrightnessChanged(progress: Int) {
        if (PlayerPreferences.isBrightnessGestureEnabled(this)) {
            infoSwipe.visibility = View.VISIBLE
            infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_brightness_high_white_96dp
                ), null, null, null
            )
            infoSwipe.text = progress.toString()
        }
    }

    /**
     * Shows the signed jump and, in parentheses, the target time without its plus sign. Example:
     * diff -75000 and position 600000 give "-01 : 15(10 : 00)".
     */
    override fun onSeekChanged(newPosition: Long, diff: Int) {
        time_seek.visibility = View.VISIBLE
        time_seek.text = formatTime(diff.toLong()) + "(" + (formatTime(newPosition).replace("+", "")) + ")"
    }

    override fun onSeekEnd() {
        time_seek.visibility = View.GONE
    }

    /**
     * Formats as a sign, then minutes and seconds padded to two digits; minutes are not wrapped
     * into hours. Example: -75000 gives "-01 : 15", and 3,900,000 gives "+65 : 00".
     */
    private fun formatTime(timeInMillisec: Long): String {
        var aTimeInMillisec = timeInMillisec
        val negative = timeInMillisec < 0
        aTimeInMillisec = abs(aTimeInMillisec)
        aTimeInMillisec /= 1000
        val sec = (aTimeInMillisec % 60).toInt()
        aTimeInMillisec /= 60
        val min = aTimeInMillisec.toInt()
        var secStr = "" + sec
        var minStr = "" + min
        if (sec < 10) secStr = "0$sec"
        if (min < 10) minStr = "0$min"
        return (if (negative) "-" else "+") + minStr + " : " + secStr
    }

    /**
     * Back first closes an open episode drawer, then asks for confirmation while a video plays,
     * and only otherwise leaves normally.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END)
        } else if (this.videoView.isPlaying) {
            showDialogConfirmExit()
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Toggles between normal size and the fitScale zoom; ignored until refreshScale has produced a
     * factor. Any scale above 1 counts as zoomed.
     */
    fun onClickFullScreen(view: View) {
        if (fitScale > 0F) {
            if (videoView.scaleX > 1F) {
                // cancel full screen
                resetVideoScale()
            } else {
                videoView.animate().scaleX(fitScale).scaleY(fitScale).start()
                fullscreen.setImageResource(R.drawable.ic_baseline_fullscreen_exit_24)
            }
        }
    }

    private fun resetVideoScale() {
        videoView.animate().scaleX(1F).scaleY(1F).start()
        fullscreen.setImageResource(R.drawable.ic_baseline_fullscreen_24)
    }

    /**
     * A negative toolbar offset means hideControls slid it away, so the toggle shows everything;
     * otherwise it hides everything.
     */
    override fun onControlsToggle() {
        if (toolbar.translationY < 0F) {
            showAllUi()
        } else {
            hideAllUi()
        }
    }

    /**
     * Posts the hide message after delayMillis; showControls removes any pending one first.
     */
    private fun scheduleHideUi() {
        delayHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, delayMillis)
    }

    private fun showControls() {
        // Cancelling first keeps an older pending hide from firing right after the controls
        // reappear.
        delayHandler.removeMessages(MSG_HIDE_CONTROLS)
        toolbar.animate().translationY(0F).start()
        backLabel.animate().translationY(0F).start()
        bottom.animate().translationY(0F).start()
        banner.animate().translationY(0F).start()
    }

    /**
     * Slides the toolbar and back label up by the toolbar height, the bottom bar down by its own
     * height and the banner up past its top margin, then closes the drawer.
     */
    private fun hideControls() {
        toolbar.animate().translationY(-toolbar.height.toFloat()).start()
        backLabel.animate().translationY(-toolbar.height.toFloat()).start()
        bottom.animate().translationY(bottom.height.toFloat()).start()
        banner.animate()
            .translationY(-resources.getDimensionPixelOffset(R.dimen.margin_top_banner_player).toFloat() - banner.height)
            .start()
        drawer.closeDrawer(GravityCompat.END)
    }

    private fun showAllUi() {
        toggleSystemUi()
        showControls()
        scheduleHideUi()
    }

    /**
     * Hides the status and navigation bars with sticky immersive behavior, so bars that are swiped
     * in hide again without app action.
     */
    private fun setImmersive() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * Used once in onCreate: the same flags as setImmersive but without SYSTEM_UI_FLAG_FULLSCREEN,
     * and it keeps the screen on for the whole activity.
     */
    private fun setImmersiveMode() {
        uiFlags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        window.decorView.systemUiVisibility = uiFlags
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Kotlin's infix xor and or share one precedence and run left to right, so the three flags are
     * flipped and sticky immersive is then forced on. From the setImmersive state, this clears
     * fullscreen, hide navigation and layout stable, bringing the system bars back.
     */
    private fun toggleSystemUi() {
        val flags = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN xor
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Called by the UiHandler loop. With a known duration, it updates the time, the seek bar
     * percentage and the subtitle position; at 300,000 ms of 1,200,000 the bar is set to 25. It
     * always reposts itself 100 ms later, so the loop runs until its messages are removed.
     */
    fun updateProgress() {
        if (duration > 0) {
            val position = videoView.currentPosition
            current.text = TimeFormatter.format(position)
            seekbar.progress = (100 * position / duration).toInt()
            subtitleProcessor.updatePosition(position)
        }

        delayHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100)
    }

    /**
     * Buffered amount, on the same percentage scale as the seek bar.
     */
    override fun onBufferUpdate(progress: Int) {
        seekbar.secondaryProgress = progress
    }

    /**
     * After saving, the next episode in the list starts; on the last episode, playback simply
     * ends.
     */
    override fun onCompletion() {
        ExceptionLogger.log("AnimePlayer", "onCompletion")
        // save progress position
        saveProgress()
        // next if found
        if (episodePosition < mAnime.episodes.size - 1) {
            episodePosition++
            mCurrentEpisode = mAnime.episodes[episodePosition]
            startPlayback()
        }
    }

    /**
     * Records the current episode as the anime's last played one, which startPlayWithCheckRecent
     * reads back. Also stores position and duration, which startPlayback later loads as
     * resumePosition. Requires mCurrentEpisode to be set.
     */
    private fun saveProgress() {
        val animeDb = AnimeDatabase.getInstance(this)
        animeDb.setRecentPlay(mAnime.copy(), mCurrentEpisode.id, true)
        animeDb.saveEpisodePosition(mAnime, mCurrentEpisode, videoView.currentPosition, videoView.duration)
        AppEventBus.getDefault().post(BusEvent.UPDATE_PROGRESS_PLAY_EPISODES)
    }

    /**
     * Switching from the drawer cancels the previous link load before starting the new episode,
     * then closes the drawer.
     */
    override fun onEpisodeSelected(epsId: String) {
        episodePosition = findEpisodeIndex(epsId)
        episodeTracker.reset()
        loaderDisposable.dispose()
        startPlayback()
        drawer.closeDrawer(GravityCompat.END)
    }

    /**
     * Does nothing when linkIndex is past the end of the list. An empty URL shows the error
     * dialog. Otherwise the player gets a source built for the link and starts, and subtitles are
     * reloaded and shown according to SubtitleSettings.
     */
    private fun playCurrentLink() {
        if (linkIndex < mCurrentEpisode.links.size) {
            val linkPlayingNow = mCurrentEpisode.links[linkIndex]
            if (linkPlayingNow.link.isNotEmpty()) {
                videoView.setVideoURI(Uri.parse(linkPlayingNow.link), createMediaSource(linkPlayingNow))
                quality.text = "${linkPlayingNow.quality}"
                videoView.requestFocus()
                videoView.start()
                loadSubtitles()
                subtitleView.isVisible = SubtitleSettings.isEnabled()
            } else {
                showErrorDialog()
            }
        }
    }

    /**
     * A season or episode of 0 is passed as an empty string rather than "0". The two callbacks set
     * the displayed subtitle text and its visibility.
     */
    private fun loadSubtitles() {
        onSubtitleStyleChanged()
        val autoSubtitle: Boolean = PlayerPreferences.isAutoSubtitle(this)
        subtitleProcessor
            .load(mAnime.imdbId, if (mCurrentEpisode.season == 0) "" else mCurrentEpisode.season.toString(),
                if (mCurrentEpisode.episode == 0) "" else mCurrentEpisode.episode.toString(), autoSubtitle,
                {
                    this@AnimePlayer.subtitleView.text = it
                },
                {
                    this@AnimePlayer.subtitleView.isVisible = it
                })
    }

    /**
     * Single-title anime open the chooser with the imdb id only; series also pass the current
     * season and episode as strings. A null imdbId throws.
     */
    fun onClickSubtitle(view: View) {
        val dialog: DialogFragment
        if (mAnime.isSingleAnime) {
            dialog = ChooseSubtitleDialogFragment.newInstance(mAnime.imdbId!!, !mAnime.isSingleAnime)
        } else {
            dialog = ChooseSubtitleDialogFragment.newInstance(mAnime.imdbId!!, !mAnime.isSingleAnime,
                mCurrentEpisode.season.toString(), mCurrentEpisode.episode.toString())
        }
        dialog.show(supportFragmentManager, "subtitle_dialog")
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Restarts playback only if onStop paused it, so a video the user paused stays paused.
     */
    override fun onStart() {
        if (resumeOnStart) {
            videoView.start()
            resumeOnStart = false
        }
        super.onStart()
    }

    /**
     * Pauses when leaving the foreground and remembers to resume in onStart.
     */
    override fun onStop() {
        ExceptionLogger.log("AnimePlayer", "onStop")
        if (videoView.isPlaying) {
            resumeOnStart = true
            videoView.pause()
        }

        super.onStop()
    }

    /**
     * Pauses playback and holds the controls on screen; the dialog cannot be dismissed without a
     * choice. Cancel resumes playback and reschedules auto-hide.
     */
    private fun showDialogConfirmExit() {
        videoView.pause()
        delayHandler.removeMessages(MSG_HIDE_CONTROLS)
        MaterialDialog(this).show {
            message(R.string.confirm_exit_play)
            cancelable(false)
            positiveButton(R.string.exit) {
                finish()
            }
            negativeButton(R.string.cancel) {
                videoView.start()
                delayHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, getDelayMillis())
                dismiss()
            }
        }
    }

    /**
     * Failures while showing the dialog are logged instead of thrown.
     */
    private fun showErrorDialog() {
        try {
            MaterialDialog(this).show {
                title(R.string.title_dialog_error_play)
                message(R.string.warning_error_play)
                negativeButton(R.string.ok)
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
    }

    private fun createMediaSource(linkPlay: LinkPlay): MediaSource {
        val userAgent = linkPlay.userAgent.ifEmpty { UserAgentProvider.getUserAgent() }

        val httpDataSourceFactory: DataSource.Factory
        httpDataSourceFactory = if (linkPlay.link.startsWith("file://")) {
            DefaultDataSourceFactory(this, userAgent, null)
        } else {
            DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(HashMap<String, String>().also { headers ->
                if (linkPlay.referer.isNotEmpty()) {
                    headers["Referer"] = linkPlay.referer
                }

                if (linkPlay.cookie.isNotEmpty()) {
                    headers["Cookie"] = linkPlay.cookie
                }

                if (linkPlay.origin.isNotEmpty()) {
                    headers["Origin"] = linkPlay.origin
                }

                if (linkPlay.range.isNotEmpty()) {
                    headers["Range"] = linkPlay.range
                }

                // Custom headers are added last, so one with exactly the same name replaces the
                // Referer, Cookie, Origin or Range value set above.
                linkPlay.customHeaders?.takeIf { it.isNotEmpty() }?.forEach { (key, value) ->
                    headers[key] = value
                }
            })
        }

        // The type is checked before the URL, so a link typed "mp4" whose URL contains "hls" still
        // plays as progressive.
        val videoSource: BaseMediaSource = when {
            linkPlay.type == "dash" -> {
                DashMediaSource.Factory(DataSource.Factory { httpDataSourceFactory.createDataSource() })
                    .createMediaSource(MediaItem.fromUri(linkPlay.link))
            }
            linkPlay.type == "mp4" -> {
                ProgressiveMediaSource.Factory(DataSource.Factory { httpDataSourceFactory.createDataSource() })
                    .createMediaSource(MediaItem.fromUri(linkPlay.link))
            }
            linkPlay.link.contains(Regex("m3u8|hls")) -> {
                HlsMediaSource.Factory(DataSource.Factory { httpDataSourceFactory.createDataSource() })
                    .createMediaSource(MediaItem.fromUri(linkPlay.link))
            }
            else -> {
                // Let the source sniff out the file type.
                ProgressiveMediaSource.Factory(DataSource.Factory { httpDataSourceFactory.createDataSource() })
                    .createMediaSource(MediaItem.fromUri(linkPlay.link))
            }
        }
        return videoSource
    }

    /**
     * On devices with a navigation bar, a key press while the controls are hidden only reveals the
     * UI and is consumed, so that press goes no further.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (hasNavBar && !isToolbarVisible) {
            showAllUi()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Guards the lateinit episode, which stays unset when playback never started.
     */
    private fun hasEpisodes(): Boolean {
        return this::mCurrentEpisode.isInitialized && mCurrentEpisode.links.isNotEmpty()
    }

    /**
     * Mirrors onControlsToggle: hideControls gives the toolbar a negative offset.
     */
    private val isToolbarVisible: Boolean
        get() = toolbar.translationY >= 0

    /**
     * Always reports RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        return super.onKeyMultiple(keyCode, repeatCount, event)
    }

    /**
     * Flips the saved orientation preference, reapplies it, recomputes fitScale and clears any
     * zoom.
     */
    fun onClickChangeOrientation(view: View) {
        var toChange: ScreenOrientationPlayer = ScreenOrientationPlayer.LANDSCAPE
        if (PlayerPreferences.getScreenOrientation(this) == ScreenOrientationPlayer.LANDSCAPE) {
            toChange = ScreenOrientationPlayer.PORTRAIT
            screenOrientation.setImageResource(R.drawable.ic_screen_lock_portrait_white_24dp)
        } else {
            screenOrientation.setImageResource(R.drawable.ic_screen_lock_landscape_white_24dp)
        }

        PlayerPreferences.setScreenOrientation(this, toChange)

        applyOrientation()
        refreshScale()
        resetVideoScale()
    }

    /**
     * The exit interstitial is shown only with the config flag on, a release build, a current
     * episode that has links and a non-premium user. Then the link load, the player, the banner,
     * the subtitles and the progress loop are released.
     */
    override fun onDestroy() {
        if (AppConfig.isShowInterstitialExitPlayer && AppStatus.isReleaseType() && hasEpisodes()
            && !AppStatus.isPremium()) {
            ExitAdHelper.getInstance(this).setAdListener(null)
            ExitAdHelper.getInstance(this).show()
        }
        loaderDisposable.dispose()
        videoView.release()
        banner.destroy()
        subtitleDisposable.dispose()
        delayHandler.removeMessages(MSG_UPDATE_PROGRESS)
        subtitleProcessor.release()
        Loader.clearPlayedEmbeds()
        super.onDestroy()
    }

    /**
     * Restarts only for a different anime, or for the same anime at another episode; a repeat of
     * the current request leaves playback as it is. The drawer, the start interstitial and the ad
     * flow are then set up again, as in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val newAnime = intent?.getParcelableExtra<Anime>("anime")
        val position = intent?.getIntExtra("position_episode", 0)
        if (newAnime?.id != mAnime.id || newAnime.id == mAnime.id && position != episodePosition) {
            videoView.pause()
            mAnime = newAnime!!
            episodePosition = position!!
            episodeTracker.reset()
            setupDrawer()
            initStartInterstitial()
            checkAdAndPlay()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.player, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The picture-in-picture item saves progress first, before the activity shrinks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.episodes -> drawer.openDrawer(GravityCompat.END)
            R.id.pip -> {
                // Save position of current playing
                saveProgress()
                // enable pip
                enterPip()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * start builds the intent with the "anime" and "position_episode" extras that readIntentExtras
     * and onNewIntent read. The two message codes are the what values UiHandler dispatches on.
     */
    companion object Launcher {
        private const val MSG_UPDATE_PROGRESS = 0
        private const val MSG_HIDE_CONTROLS = 1

        fun start(context: Context, anime: Anime, positionEpisode: Int){
            val intent = Intent(context, AnimePlayer::class.java)
            intent.putExtra("anime", anime)
            intent.putExtra("position_episode", positionEpisode)
            context.startActivity(intent)
        }
    }

}
