package unnamed

/** Told when a newly set video is ready to play. */
interface PreparedListener {
    fun onPrepared()
}
