package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl

/**
 * A DispatchingExecutor hands back its own dispatcher rather than being wrapped again.
 */
public fun Executor.asCoroutineDispatcher(): CoroutineDispatcher =
    (this as? DispatchingExecutor)?.dispatcher ?: ExecutorCoroutineDispatcherImpl(this)

/**
 * Always creates a new wrapper, even when the service is a DispatchingExecutor.
 */
public fun ExecutorService.asCoroutineDispatcher(): ExecutorCoroutineDispatcher = ExecutorCoroutineDispatcherImpl(this)
