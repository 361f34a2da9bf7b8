package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Rethrows this exception unless it was thrown for the given collector.
 */
internal inline fun AbortFlowException.checkOwnership(owner: FlowCollector<*>) {
    // Compared by identity, so only this exact collector instance claims the abort.
    if (this.owner !== owner) throw this
}
