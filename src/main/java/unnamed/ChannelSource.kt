package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

private typealias SendSelectResult<E> = SendChannel<E>

/**
 * Extends SendSelectResult with a way to read its elements through a channel.
 */
interface ChannelSource<E> : SendSelectResult<E> {
    /** Opens a new channel that receives the elements of this source. */
    fun openReceiveChannel(): ReceiveChannel<E>
}
