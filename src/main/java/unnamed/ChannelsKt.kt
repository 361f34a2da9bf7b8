package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.ConflatedBufferedChannel

/**
 * Maps special capacity values to channel implementations: 0 rendezvous, -1 conflated, -2 default
 * buffered, Int.MAX_VALUE unlimited.
 */
public fun <E> Channel(capacity: Int = 0, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND, onUndeliveredElement: ((E) -> Unit)? = null): Channel<E> =
    when (capacity) {
        0 -> { // rendezvous
            if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(0, onUndeliveredElement)
            else ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement) // support buffer overflow with a conflated channel
        }
        -1 -> { // conflated
            // Conflated already implies dropping the oldest element, so any other overflow policy
            // is rejected.
            require(onBufferOverflow == BufferOverflow.SUSPEND) {
                "CONFLATED capacity cannot be used with non-default onBufferOverflow"
            }
            ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement)
        }
        Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE, onUndeliveredElement) // unlimited: ignores onBufferOverflow, it has buffer, but it never overflows
        -2 -> { // buffered: uses default capacity with SUSPEND
            if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY, onUndeliveredElement)
            else ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement) // support buffer overflow with a conflated channel
        }
        else -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND)
                BufferedChannel(capacity, onUndeliveredElement)
            else
                ConflatedBufferedChannel(capacity, onBufferOverflow, onUndeliveredElement)
        }
    }
