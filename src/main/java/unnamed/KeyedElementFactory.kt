/*
 * A coroutine context key bound to a base key. It casts elements through the supplied function and
 * treats either itself or the root key of a nested chain as a matching key.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

abstract class KeyedElementFactory<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    val safeCast: (CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    // Nested factories share the key of the outermost base
    @Suppress("UNCHECKED_CAST")
    val rootKey: CoroutineContext.Key<*> = when (baseKey) {
        is KeyedElementFactory<*, *> -> (baseKey as KeyedElementFactory<B, *>).rootKey
        else -> baseKey
    }

    fun isKeyOf(key: CoroutineContext.Key<*>) = key === this || rootKey === key

    fun tryCast(element: CoroutineContext.Element) = safeCast(element)
}
