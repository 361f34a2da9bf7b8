package unnamed

/** Told how much of the playing video is buffered, in percent (0..100). */
interface BufferUpdateListener {
    fun onBufferUpdate(progress: Int)
}
