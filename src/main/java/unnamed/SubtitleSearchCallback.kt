package unnamed

/** Receives the subtitles a search found, one list per source. */
interface SubtitleSearchCallback {
    /**
     * Called once per source; a caller showing all results must merge the lists.
     */
    fun onResult(subtitles: List<SubtitleResult>)
}
