/*
 * A FlowCollector whose emit discards every value it receives.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class SafeCollector<T>() : FlowCollector<T> {
    override suspend fun emit(value: T) {
    }
}
