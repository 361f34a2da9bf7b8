package unnamed

/**
 * Where the link search of the download screen's episode stands: reset() when an episode is chosen
 * and its links are searched again, clear() once a batch of its links has been shown.
 */
class EpisodeState {
    /** True from the choice of an episode until the first batch of its links is shown. */
    var isLoading = false
        /**
         * Only reset() and clear() change it. It starts false, before any episode is chosen.
         */
        private set

    fun reset() {
        isLoading = true
    }

    fun clear() {
        isLoading = false
    }
}
