/*
 * Starts a suspend lambda, with or without a receiver, by creating its coroutine, wrapping it with
 * the context's interceptor and resuming it with Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume

public fun <T> (suspend () -> T).startCoroutine(completion: Continuation<T>) {
    // The body runs until its first suspension, and its final result or exception is delivered to
    // completion.
    createCoroutineUnintercepted(completion).intercepted().resume(Unit)
}

public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    createCoroutineUnintercepted(receiver, completion).intercepted().resume(Unit)
}
