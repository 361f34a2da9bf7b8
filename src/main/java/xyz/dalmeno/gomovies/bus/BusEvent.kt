package xyz.dalmeno.gomovies.bus

/** Events posted on the event bus. */
enum class BusEvent {
    /** The player moved to another episode. */
    CHANGED_CURRENT_EPISODE,

    /** The player saved an episode's progress. */
    UPDATE_PROGRESS_PLAY_EPISODES
}
