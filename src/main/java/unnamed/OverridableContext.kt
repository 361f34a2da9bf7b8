package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Context whose elements can be replaced one at a time, or copied as a whole.
 */
interface OverridableContext<S> : ContextBase<S> {
    fun withElement(overwritingElement: CoroutineContext.Element): CoroutineContext

    fun copy(): OverridableContext<S>
}
