package unnamed

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.JobCancellationException
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ChannelResult

/**
 * A coroutine that is itself a Channel, forwarding every channel operation to delegate.
 */
open class ChannelDelegate<E>(
    parentContext: CoroutineContext,
    val delegate: Channel<E>,
    initParentJob: Boolean,
    active: Boolean
) : AbstractCoroutine<Unit>(parentContext, initParentJob, active), Channel<E> {
    /**
     * Returns this wrapper, not delegate, so callers still pass through its cancellation handling.
     */
    val channel: Channel<E>
        get() = this

    override fun close(cause: Throwable?): Boolean {
        return delegate.close(cause)
    }

    override fun invokeOnClose(handler: (Throwable?) -> Unit) {
        delegate.invokeOnClose(handler)
    }

    override val isClosedForSend: Boolean
        get() = delegate.isClosedForSend

    // Cancels the wrapped channel first, then this coroutine
    override fun cancelInternal(cause: Throwable) {
        // Both the channel and the coroutine receive the same CancellationException instance.
        val exception = cause.toCancellationException()
        delegate.cancel(exception)
        cancelCoroutine(exception)
    }

    final override fun cancel(cause: CancellationException?) {
        // Once cancelled, later calls return early without touching delegate again.
        if (isCancelled) {
            return
        }
        // A null cause becomes a default JobCancellationException that names this coroutine.
        cancelInternal(cause ?: JobCancellationException(cancellationExceptionMessage(), null, this))
    }

    override suspend fun send(element: E) {
        delegate.send(element)
    }

    override fun trySend(element: E): ChannelResult<Unit> {
        return delegate.trySend(element)
    }

    override suspend fun receiveCatching(): ChannelResult<E> {
        return delegate.receiveCatching()
    }

    override fun tryReceive(): ChannelResult<E> {
        return delegate.tryReceive()
    }

    override fun iterator(): ChannelIterator<E> {
        return delegate.iterator()
    }

    override val onReceive: QueryBase<E>
        get() = delegate.onReceive

    override val onReceiveCatching: QueryBase<ChannelResult<E>>
        get() = delegate.onReceiveCatching

    override val onSend: Converter<E, SendSelectResult<E>>
        get() = delegate.onSend

}
