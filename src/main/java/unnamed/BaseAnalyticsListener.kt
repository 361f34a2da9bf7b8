package unnamed

import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.analytics.AnalyticsListener

/**
 * An AnalyticsListener that also offers the callbacks under their ExoPlayer 2.11 signatures: a
 * player error as an ExoPlaybackException and the first frame with the Surface it was drawn on.
 */
abstract class BaseAnalyticsListener : AnalyticsListener {

    open fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {}

    open fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Surface?) {}

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        // Errors that are not ExoPlaybackException reach only this overload and are dropped.
        if (error is ExoPlaybackException) {
            onPlayerError(eventTime, error)
        }
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        // An output that is not a Surface is passed on as null.
        onRenderedFirstFrame(eventTime, output as? Surface)
    }
}
