/*
 * Top-level forms of the kotlinx.coroutines builders: the scope is passed as an argument, and
 * every other parameter, defaults included, goes through unchanged.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async as asyncImpl
import kotlinx.coroutines.launch as launchImpl
import kotlinx.coroutines.runBlocking as runBlockingImpl
import kotlinx.coroutines.withContext as withContextImpl

/**
 * With the default start, block is scheduled right away in scope; its result or exception is
 * delivered through the returned Deferred.
 */
fun <T>async(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Deferred<T> {
    return scope.asyncImpl(context, start, block)
}

fun launch(scope: CoroutineScope, context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
  return scope.launchImpl(context, start, block)
}

/**
 * Blocks the calling thread until block finishes. The Throws annotation lets Java callers catch an
 * interrupt of that wait.
 */
@Throws(InterruptedException::class)
fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T {
  return runBlockingImpl(context, block)
}

/**
 * Suspends the caller, runs block in the merged context and returns its result.
 */
suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
  return withContextImpl(context, block)
}
