@file:OptIn(ExperimentalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Resumes with [result], undispatched on the context's dispatcher if the context has one.
 */
@OptIn(ExperimentalStdlibApi::class)
fun <T> CancellableContinuation<T>.resumeDirect(result: T) {
    // When the context has a dispatcher, the continuation runs on the calling thread at once
    // instead of being posted to that dispatcher. Without one, plain resumeWith is used.
    val dispatcher = context[CoroutineDispatcher]
    if (dispatcher != null) {
        dispatcher.resumeUndispatched(result)
    } else {
        resumeWith(Result.success(result))
    }
}

/**
 * Resumes with [exception], undispatched on the context's dispatcher if the context has one.
 */
@OptIn(ExperimentalStdlibApi::class)
fun CancellableContinuation<*>.resumeDirectWithException(exception: Throwable) {
    // Same rule as resumeDirect, but the continuation resumes with a failure.
    val dispatcher = context[CoroutineDispatcher]
    if (dispatcher != null) {
        dispatcher.resumeUndispatchedWithException(exception)
    } else {
        resumeWith(Result.failure(exception))
    }
}
