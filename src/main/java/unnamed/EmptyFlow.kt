/*
 * A Flow of Any whose collect returns at once without emitting anything.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EmptyFlow(
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
    }
}
