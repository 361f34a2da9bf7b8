/*
 * Re-exposes kotlinx.coroutines flow builders and operators in this package, most of them
 * delegating straight to the library function imported under an Impl alias, so callers bind to
 * these names. The suspending terminals (single, first, last, count, reduce, toCollection and
 * their variants) collect the upstream and must run inside a coroutine. The other functions only
 * wrap a flow and do nothing until it is collected. consume and collectWith are built on collect
 * rather than an alias, and transformFlow gives mapLatest behaviour under a different name.
 */
package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.experimental.ExperimentalTypeInference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.asSharedFlow as asSharedFlowImpl
import kotlinx.coroutines.flow.buffer as bufferImpl
import kotlinx.coroutines.flow.callbackFlow as callbackFlowImpl
import kotlinx.coroutines.flow.count as countImpl
import kotlinx.coroutines.flow.distinctUntilChanged as distinctUntilChangedImpl
import kotlinx.coroutines.flow.emitAll as emitAllImpl
import kotlinx.coroutines.flow.first as firstImpl
import kotlinx.coroutines.flow.firstOrNull as firstOrNullImpl
import kotlinx.coroutines.flow.flow as flowImpl
import kotlinx.coroutines.flow.last as lastImpl
import kotlinx.coroutines.flow.lastOrNull as lastOrNullImpl
import kotlinx.coroutines.flow.mapLatest as mapLatestImpl
import kotlinx.coroutines.flow.produceIn as produceInImpl
import kotlinx.coroutines.flow.reduce as reduceImpl
import kotlinx.coroutines.flow.single as singleImpl
import kotlinx.coroutines.flow.singleOrNull as singleOrNullImpl
import kotlinx.coroutines.flow.toCollection as toCollectionImpl
import kotlinx.coroutines.flow.transformLatest as transformLatestImpl

// Thin wrappers that forward to the kotlinx.coroutines flow operators.

suspend fun <T> Flow<T>.single(): T = singleImpl()

/**
 * Returns null both for an empty flow and for one that emits more than one value.
 */
suspend fun <T> Flow<T>.singleOrNull(): T? = singleOrNullImpl()

/**
 * Adds every emitted value to destination and returns that same instance once the flow completes.
 */
suspend fun <T, C : MutableCollection<in T>> Flow<T>.toCollection(
    destination: C
): C = toCollectionImpl(destination)

/**
 * A new upstream value cancels the transform still running for the previous one.
 */
@OptIn(ExperimentalTypeInference::class)
fun <T, R> Flow<T>.transformLatest(@BuilderInference transform: suspend FlowCollector<R>.(T) -> Unit): Flow<R> =
    transformLatestImpl(transform)

/**
 * Callers get only the read side and cannot emit through the returned SharedFlow.
 */
fun <T> MutableSharedFlow<T>.asSharedFlow(): SharedFlow<T> =
    asSharedFlowImpl()

/**
 * With these defaults the emitter suspends when the buffer is full instead of dropping values.
 */
fun <T> Flow<T>.buffer(
    capacity: Int = Channel.BUFFERED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
): Flow<T> =
    bufferImpl(capacity, onBufferOverflow)

/**
 * The builder block has to end in awaitClose, or the flow fails with IllegalStateException when
 * the block returns.
 */
fun <T> callbackFlow(
    builderFn: suspend ProducerScope<T>.() -> Unit
): Flow<T> = callbackFlowImpl(builderFn)


/**
 * Runs the flow only for its side effects and returns only when the upstream completes, so on an
 * endless flow it never returns.
 */
suspend fun Flow<*>.consume() {
    collect {
        // each value is discarded
    }
}

/**
 * Suspends until the flow completes, calling action once for each value in the order it was
 * emitted.
 */
suspend fun <T> Flow<T>.collectWith(action: suspend (value: T) -> Unit) {
    collect {
        action(it)
    }
}

suspend fun <T> Flow<T>.count(): Int = countImpl()

/**
 * Counts only the values for which predicate returns true.
 */
suspend fun <T> Flow<T>.count(predicate: suspend (T) -> Boolean): Int = countImpl(predicate)

/**
 * Drops only consecutive equal values, so 1, 1, 2, 1 comes out as 1, 2, 1.
 */
fun <T> Flow<T>.distinctUntilChanged(): Flow<T> = distinctUntilChangedImpl()

suspend fun <T> FlowCollector<T>.emitAll(flow: Flow<T>) {
    emitAllImpl(flow)
}

/**
 * Receives until the channel is closed, consuming it so it cannot be read again.
 */
suspend fun <T> FlowCollector<T>.emitAllFromChannel(channel: ReceiveChannel<T>) {
    emitAllImpl(channel)
}


/**
 * Stops collecting after the first value and throws NoSuchElementException when the flow is empty.
 */
suspend fun <T> Flow<T>.first(): T = firstImpl()

suspend fun <T> Flow<T>.first(predicate: suspend (T) -> Boolean): T = firstImpl(predicate)

/**
 * Has to wait for the upstream to complete, and throws NoSuchElementException when nothing was
 * emitted.
 */
suspend fun <T> Flow<T>.last(): T = lastImpl()


/**
 * The flow is cold, so block runs again for each collector.
 */
@OptIn(ExperimentalTypeInference::class)
public fun <T> flow(@BuilderInference block: suspend FlowCollector<T>.() -> Unit): Flow<T> = flowImpl(block)


/**
 * When T is nullable, a null result cannot be told apart from a null first value.
 */
suspend fun <T> Flow<T>.firstOrNull(): T? = firstOrNullImpl()

suspend fun <T> Flow<T>.firstOrNull(predicate: suspend (T) -> Boolean): T? = firstOrNullImpl(predicate)

suspend fun <T> Flow<T>.lastOrNull(): T? = lastOrNullImpl()

/**
 * Uses mapLatest: if a, then b, arrive before transform(a) finishes, that call is cancelled and
 * only transform(b) is emitted.
 */
fun <T, R> Flow<T>.transformFlow(
    transform: suspend (value: T) -> R
): Flow<R> = mapLatestImpl(transform)

/**
 * Starts a collecting coroutine in scope that runs until the flow ends or the returned channel is
 * cancelled.
 */
fun <T> Flow<T>.produceIn(scope: CoroutineScope): ReceiveChannel<T> =
    produceInImpl(scope)

/**
 * The first value seeds the accumulator: 1, 2, 3 reduced with + gives 6. An empty flow throws
 * NoSuchElementException.
 */
suspend fun <S, T : S> Flow<T>.reduce(operation: suspend (accumulator: S, value: T) -> S): S =
    reduceImpl(operation)

/**
 * Emits value exactly once, then completes.
 */
fun <T> singleFlow(value: T): Flow<T> = kotlinx.coroutines.flow.flowOf(value)
