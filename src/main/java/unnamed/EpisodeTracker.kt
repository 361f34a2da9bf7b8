package unnamed

/** Whether links have arrived for the episode the player is on. */
class EpisodeTracker {
    var isLoaded = false
        private set

    /**
     * It starts false. Only markLoaded sets it and only reset clears it.
     */
    fun markLoaded() {
        isLoaded = true
    }

    fun reset() {
        isLoaded = false
    }
}
