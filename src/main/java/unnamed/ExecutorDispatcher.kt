package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi

internal object ExecutorDispatcher : CoroutineDispatcher() {
    /**
     * Every task goes to the shared DefaultDispatcher queue with Dispatchers.taskContext;
     * dispatchYield differs only by true.
     */
    override fun dispatch(context: kotlin.coroutines.CoroutineContext, runnable: Runnable) = DefaultDispatcher.enqueue(runnable, Dispatchers.taskContext, false)
    @InternalCoroutinesApi
    override fun dispatchYield(context: kotlin.coroutines.CoroutineContext, runnable: Runnable) = DefaultDispatcher.enqueue(runnable, Dispatchers.taskContext, true)
    @ExperimentalCoroutinesApi
    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        parallelism.checkParallelism()
        // Requests at or above maxParallelism cannot narrow anything, so this dispatcher is
        // returned unchanged.
        return if (parallelism >= Dispatchers.maxParallelism) this else super.limitedParallelism(parallelism)
    }
}
