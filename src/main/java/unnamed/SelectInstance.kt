/*
 * Contravariant in R. It declares a coroutine context, a call that takes a DisposableHandle and
 * two calls that take results.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DisposableHandle

interface SelectInstance<in R> {
    val context: CoroutineContext

    fun disposeOnSelect(handle: DisposableHandle)

    fun selectInRegistrationPhase(internalResult: Any?)

    fun trySelect(clauseObject: Any, result: Any?): Boolean
}
