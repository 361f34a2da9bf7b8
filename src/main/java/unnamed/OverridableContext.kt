/*
 * A thread context element that can produce a context with one element overwritten, and can copy
 * itself.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

private typealias ContextBase<S> = ThreadContextElement<S>

interface OverridableContext<S> : ContextBase<S> {
    fun withElement(overwritingElement: CoroutineContext.Element): CoroutineContext

    fun copy(): OverridableContext<S>
}
