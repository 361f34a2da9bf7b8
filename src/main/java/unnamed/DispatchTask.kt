/*
 * Adapts a suspended coroutine to Runnable: running it resumes the continuation with Unit on the
 * calling thread without dispatching it again.
 */
package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher

class DispatchTask(
    private val dispatcher: CoroutineDispatcher,
    private val continuation: CancellableContinuation<Unit>
) : Runnable{
    override fun run() {
        with(continuation) { dispatcher.resumeUndispatched(Unit) }
    }
}
