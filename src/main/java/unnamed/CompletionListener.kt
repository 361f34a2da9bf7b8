package unnamed

/** Told when the video has played through to its end. */
interface CompletionListener {
    /**
     * The listener is given no position or source, only the end itself.
     */
    fun onCompletion()
}
