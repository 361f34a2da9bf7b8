package unnamed

/**
 * Combines both source roles and also exposes the underlying channel.
 */
interface DataProducer : ReceiveSource, SendSource {
    fun getChannel(): DataChannel
}
