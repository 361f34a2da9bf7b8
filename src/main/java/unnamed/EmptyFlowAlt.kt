/*
 * Another flow whose collect returns immediately without emitting any value.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmptyFlowAlt : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
    }
}
