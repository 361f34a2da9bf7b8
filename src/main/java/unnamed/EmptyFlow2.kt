/*
 * A flow that completes at once, emitting nothing to its collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmptyFlow2 : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {}
}
