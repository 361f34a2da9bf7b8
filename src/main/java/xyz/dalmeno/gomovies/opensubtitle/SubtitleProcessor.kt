package xyz.dalmeno.gomovies.opensubtitle

import android.content.Context

/**
 * The player's side of the subtitles: it sets SubtitleManager up for the episode being played,
 * feeds it the playback position and hands on the caption to show and whether subtitles are on.
 */
class SubtitleProcessor private constructor(context: Context) {

    private val manager = SubtitleManager.getInstance(context)

    /**
     * Starts over for a film ([season] and [episode] empty) or an episode of [imdbId]; when
     * [autoSubtitle] is on, the first subtitle found in the chosen language is taken. [onCaption]
     * gets the caption to show ("" for none), [onSubtitleState] whether subtitles are on.
     */
    fun load(
        imdbId: String?,
        season: String,
        episode: String,
        autoSubtitle: Boolean,
        onCaption: (String) -> Unit,
        onSubtitleState: (Boolean) -> Unit
    ) {
        // Auto-pick stays off without an id, and a null id is passed on as an empty one.
        manager.setup(
            imdbId.orEmpty(), season, episode, autoSubtitle && !imdbId.isNullOrEmpty(),
            { onCaption(it) }, { onSubtitleState(it) }
        )
    }

    fun updatePosition(positionMs: Long) {
        manager.onPositionChanged(positionMs)
    }

    /** The player is gone: captions go nowhere until the next load. */
    fun release() {
        // Sets the manager up with no title, auto-pick off and no-op callbacks in place of the
        // player's.
        manager.setup("", "", "", false, {}, {})
    }

    companion object {
        @Volatile
        private var instance: SubtitleProcessor? = null

        fun getInstance(context: Context): SubtitleProcessor =
            instance ?: synchronized(this) {
                // Double-checked under the @Volatile field, so only one instance is built. It
                // keeps the application context, never an activity's.
                instance ?: SubtitleProcessor(context.applicationContext).also { instance = it }
            }
    }
}
