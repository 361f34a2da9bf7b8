package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job

/**
 * Each builder forwards to its implementation, defaulting to an empty context and the default
 * start.
 */
fun <T>async(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Deferred<T> {
    return CoroutineBuilders.async(scope, context, start, block)
}

fun launch(scope: CoroutineScope, context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
  return CoroutineBuilders.launch(scope, context, start, block)
}

/**
 * Blocks the calling thread until the block finishes. The throws declaration exposes interruption
 * to Java callers.
 */
@Throws(InterruptedException::class)
fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T {
  return BlockingBuilders.runBlocking(context, block)
}

suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
  return CoroutineBuilders.withContext(context, block)
}
