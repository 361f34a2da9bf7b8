package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Default [CoroutineDispatcher] implementation.
 */
internal object DefaultDispatcher : SchedulerCoroutineDispatcher(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName) {
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        parallelism.checkParallelism()
        // At or above the core pool size a limit adds nothing, so this dispatcher itself is
        // returned.
        return if (parallelism >= corePoolSize) this else super.limitedParallelism(parallelism)
    }
    /**
     * Closing the shared default dispatcher is rejected outright.
     */
    override fun close(): Unit = throw UnsupportedOperationException("Dispatchers.Default cannot be closed")
    override fun toString(): String = "Dispatchers.Default"
}
