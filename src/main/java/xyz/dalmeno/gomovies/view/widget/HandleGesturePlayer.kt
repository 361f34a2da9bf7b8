package xyz.dalmeno.gomovies.view.widget

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.roundToInt
import unnamed.PlayerPreferences

/**
 * The player's touch gestures on the video: a tap shows or hides the controls; a horizontal swipe
 * seeks (the whole width is two minutes), applied when the finger lifts; a vertical swipe on the
 * right half sets the volume, on the left half the screen brightness (the whole height is the full
 * range). The listener is told each change.
 */
class HandleGesturePlayer(
    private val activity: Activity,
    private val videoView: ExoVideoView,
    private val listener: GestureListener
) {

    interface GestureListener {
        /** The music volume, in percent. */
        fun onVolumeChanged(progress: Int)

        /** The screen brightness, in percent. */
        fun onBrightnessChanged(progress: Int)

        /** The position the swipe seeks to, and how far from where it started (ms). */
        fun onSeekChanged(newPosition: Long, diff: Int)

        fun onSeekEnd()

        fun onControlsToggle()
    }

    private enum class Mode { NONE, SEEK, VOLUME, BRIGHTNESS }

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var mode = Mode.NONE
    private var startPosition = 0L
    private var seekPosition = -1L
    private var startVolume = 0
    private var startBrightness = 0F

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the touch, so the following moves reach the detector.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onControlsToggle()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Without the down event there is no start point, so the gesture is ignored.
            val start = e1 ?: return false
            val dx = e2.x - start.x
            // Screen y grows downward, so upward swipes give a positive dy.
            val dy = start.y - e2.y
            // The mode and start values are fixed by the first scroll of a touch. They are reset
            // only when the finger lifts.
            if (mode == Mode.NONE) {
                mode = when {
                    abs(dx) > abs(dy) -> Mode.SEEK
                    start.x > videoView.width / 2 -> Mode.VOLUME
                    else -> Mode.BRIGHTNESS
                }
                startPosition = videoView.currentPosition
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // A negative brightness means the window follows the system setting, so the
                // gesture starts from the middle.
                startBrightness = activity.window.attributes.screenBrightness.takeIf { it >= 0 } ?: 0.5F
            }
            when (mode) {
                Mode.SEEK -> seek(dx)
                Mode.VOLUME -> changeVolume(dy)
                Mode.BRIGHTNESS -> changeBrightness(dy)
                Mode.NONE -> return false
            }
            return true
        }
    })

    private fun seek(dx: Float) {
        val duration = videoView.duration
        // Without a known duration there is nothing to seek within, and seekPosition stays -1.
        if (duration <= 0) return
        // The width is floored at 1 in case it is still zero. At a width of 1080, a 540 px swipe
        // is 60,000 ms.
        val diff = (dx / videoView.width.coerceAtLeast(1) * SEEK_RANGE_MS).toInt()
        seekPosition = (startPosition + diff).coerceIn(0, duration)
        listener.onSeekChanged(seekPosition, diff)
    }

    private fun changeVolume(dy: Float) {
        if (!PlayerPreferences.isVolumeGestureEnabled(activity)) return
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return
        // From 5 of 15, with a height of 1000 and dy 500: 5 + 7.5 rounds to 13, reported as
        // 13*100/15 = 86 percent.
        val volume = (startVolume + dy / videoView.height.coerceAtLeast(1) * max).roundToInt().coerceIn(0, max)
        // Flags 0: the system volume panel is not shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        listener.onVolumeChanged(volume * 100 / max)
    }

    private fun changeBrightness(dy: Float) {
        if (!PlayerPreferences.isBrightnessGestureEnabled(activity)) return
        // Starting from 0.5, with a height of 1000 and dy 250, this gives 0.75. The floor is 0.01,
        // not 0.
        val brightness = (startBrightness + dy / videoView.height.coerceAtLeast(1)).coerceIn(0.01F, 1F)
        val attributes = activity.window.attributes
        attributes.screenBrightness = brightness
        // Window attributes apply only when set back on the window.
        activity.window.attributes = attributes
        listener.onBrightnessChanged((brightness * 100).roundToInt())
    }

    /** Feeds a touch event on the video to the gestures; a seek is applied when the finger lifts. */
    fun handleTouch(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // seekPosition stays -1 unless a seek was computed, so a tap or an unknown duration
            // seeks nothing.
            if (mode == Mode.SEEK && seekPosition >= 0) {
                videoView.seekTo(seekPosition)
                listener.onSeekEnd()
            }
            mode = Mode.NONE
            seekPosition = -1
        }
        return handled
    }

    private companion object {
        const val SEEK_RANGE_MS = 120_000
    }
}
