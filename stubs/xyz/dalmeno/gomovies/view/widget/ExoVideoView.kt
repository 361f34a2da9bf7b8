// Stands in for the app's video surface over ExoMedia 4.x's VideoView (ExoMedia is not served): the
// same calls and listeners, but it draws no picture and plays no sound. It prepares the ExoPlayer
// media source it is given on the main thread (an HLS or DASH source loads its playlist or
// manifest with the source's headers; a progressive source is ready at once, its length unknown),
// reports prepared with the source's duration, then plays through on the clock at the playback
// speed and reports completion. A source that fails to load is reported as a player error.
package xyz.dalmeno.gomovies.view.widget

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.video.VideoSize
import java.io.IOException
import kotlin.math.min
import unnamed.BufferUpdateListener
import unnamed.CompletionListener
import unnamed.PreparedListener

/**
 * Tracks playback as positionMs plus the clock time since positionSince times speed. Every change
 * of state, speed, play/pause or seek first folds that elapsed time into positionMs through
 * syncPosition and then reposts the completion timer. The source's timeline and its load checks
 * arrive as posts on the main handler.
 */
class ExoVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaSource: MediaSource? = null
    private var caller: MediaSource.MediaSourceCaller? = null
    private var timeline: Timeline = Timeline.EMPTY
    private var playbackState = Player.STATE_IDLE
    private var playWhenReady = false
    private var prepared = false
    private var durationMs = 0L
    private var positionMs = 0L
    private var positionSince = 0L
    private var speed = 1F

    private var preparedListener: PreparedListener? = null
    private var completionListener: CompletionListener? = null
    private var bufferUpdateListener: BufferUpdateListener? = null
    private var analyticsListener: AnalyticsListener? = null

    /** The address of the video set last. */
    var videoUri: Uri? = null
        private set

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setOnPreparedListener(listener: PreparedListener?) {
        preparedListener = listener
    }

    fun setOnCompletionListener(listener: CompletionListener?) {
        completionListener = listener
    }

    fun setOnBufferUpdateListener(listener: BufferUpdateListener?) {
        bufferUpdateListener = listener
    }

    fun setAnalyticsListener(listener: AnalyticsListener?) {
        analyticsListener = listener
    }

    /** Plays [mediaSource] (the video at [uri]) from its start, once it is prepared and start() was called. */
    fun setVideoURI(uri: Uri?, mediaSource: MediaSource?) {
        releaseSource()
        videoUri = uri
        prepared = false
        durationMs = 0
        positionMs = 0
        positionSince = SystemClock.elapsedRealtime()
        if (mediaSource == null) {
            changeState(Player.STATE_IDLE)
            return
        }
        val caller = MediaSource.MediaSourceCaller { source, newTimeline ->
            // Taken up after the current call returns, as a player thread would.
            mainHandler.post { if (source === this.mediaSource) onTimeline(newTimeline) }
        }
        this.mediaSource = mediaSource
        this.caller = caller
        changeState(Player.STATE_BUFFERING)
        mediaSource.prepareSource(caller, null, PlayerId.UNSET)
        mainHandler.postDelayed(checkLoadError, LOAD_CHECK_MS)
    }

    /** Playing: the position moves on while the video is ready. */
    val isPlaying: Boolean
        get() = playWhenReady

    /** The video's length in ms; 0 while it is not prepared or its length is unknown. */
    val duration: Long
        get() = durationMs

    val currentPosition: Long
        get() {
            if (!isAdvancing) return positionMs
            val played = positionMs + ((SystemClock.elapsedRealtime() - positionSince) * speed).toLong()
            return if (durationMs > 0) min(played, durationMs) else played
        }

    val playbackSpeed: Float
        get() = speed

    fun setPlaybackSpeed(speed: Float): Boolean {
        syncPosition()
        this.speed = speed
        scheduleCompletion()
        return true
    }

    fun start() {
        if (playWhenReady) return
        syncPosition()
        playWhenReady = true
        notifyState()
        scheduleCompletion()
    }

    fun pause() {
        if (!playWhenReady) return
        syncPosition()
        playWhenReady = false
        notifyState()
        scheduleCompletion()
    }

    fun seekTo(milliseconds: Long) {
        syncPosition()
        positionMs = if (durationMs > 0) milliseconds.coerceIn(0, durationMs) else milliseconds.coerceAtLeast(0)
        if (prepared && (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED)) {
            changeState(Player.STATE_BUFFERING)
            val source = mediaSource
            mainHandler.post {
                if (source === mediaSource && playbackState == Player.STATE_BUFFERING) changeState(Player.STATE_READY)
            }
        }
        scheduleCompletion()
    }

    fun release() {
        releaseSource()
        mainHandler.removeCallbacksAndMessages(null)
        prepared = false
        playWhenReady = false
        playbackState = Player.STATE_IDLE
    }

    private val isAdvancing: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY

    private fun syncPosition() {
        positionMs = currentPosition
        positionSince = SystemClock.elapsedRealtime()
    }

    private fun onTimeline(newTimeline: Timeline) {
        timeline = newTimeline
        if (newTimeline.isEmpty) return
        val window = newTimeline.getWindow(0, Timeline.Window())
        durationMs = if (window.durationMs == C.TIME_UNSET) 0 else window.durationMs
        if (prepared) {
            scheduleCompletion()
            return
        }
        prepared = true
        mainHandler.removeCallbacks(checkLoadError)
        changeState(Player.STATE_READY)
        // Fired as soon as the first timeline arrives, with nothing drawn; ExoPlayer reports a
        // first frame only once a video frame is rendered to its surface.
        analyticsListener?.onRenderedFirstFrame(eventTime(), this, SystemClock.elapsedRealtime())
        reportVideoSize(window)
        // A single 100 percent report at prepare, unlike ExoMedia, which reports the buffered
        // percentage repeatedly as data loads.
        bufferUpdateListener?.onBufferUpdate(100)
        preparedListener?.onPrepared()
    }

    /** The picture size an HLS source's first variant names. */
    @Suppress("DEPRECATION")
    private fun reportVideoSize(window: Timeline.Window) {
        // The size comes only from an HLS manifest's first variant, so other sources report no
        // size; ExoPlayer reports the size of the decoded video.
        val format = (window.manifest as? HlsManifest)?.multivariantPlaylist?.variants?.firstOrNull()?.format ?: return
        if (format.width <= 0 || format.height <= 0) return
        analyticsListener?.onVideoSizeChanged(eventTime(), VideoSize(format.width, format.height))
        analyticsListener?.onVideoSizeChanged(eventTime(), format.width, format.height, 0, 1F)
    }

    private val checkLoadError = object : Runnable {
        override fun run() {
            val source = mediaSource ?: return
            if (prepared) return
            try {
                source.maybeThrowSourceInfoRefreshError()
            } catch (e: IOException) {
                releaseSource()
                changeState(Player.STATE_IDLE)
                analyticsListener?.onPlayerError(
                    eventTime(),
                    ExoPlaybackException.createForSource(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                )
                return
            }
            mainHandler.postDelayed(this, LOAD_CHECK_MS)
        }
    }

    private val complete = Runnable {
        if (isAdvancing && durationMs > 0 && currentPosition >= durationMs) {
            changeState(Player.STATE_ENDED)
            completionListener?.onCompletion()
        } else {
            scheduleCompletion()
        }
    }

    private fun scheduleCompletion() {
        mainHandler.removeCallbacks(complete)
        if (isAdvancing && durationMs > 0) {
            mainHandler.postDelayed(complete, ((durationMs - currentPosition) / speed).toLong().coerceAtLeast(0))
        }
    }

    private fun changeState(state: Int) {
        if (state == playbackState) return
        syncPosition()
        playbackState = state
        notifyState()
        scheduleCompletion()
    }

    @Suppress("DEPRECATION")
    private fun notifyState() {
        analyticsListener?.onPlayerStateChanged(eventTime(), playWhenReady, playbackState)
    }

    private fun releaseSource() {
        val source = mediaSource ?: return
        mediaSource = null
        caller?.let { source.releaseSource(it) }
        caller = null
        timeline = Timeline.EMPTY
        mainHandler.removeCallbacks(checkLoadError)
        mainHandler.removeCallbacks(complete)
    }

    private fun eventTime(): AnalyticsListener.EventTime {
        val position = currentPosition
        return AnalyticsListener.EventTime(
            SystemClock.elapsedRealtime(), timeline, 0, null, position, timeline, 0, null, position, 0
        )
    }

    private companion object {
        const val LOAD_CHECK_MS = 200L
    }
}
