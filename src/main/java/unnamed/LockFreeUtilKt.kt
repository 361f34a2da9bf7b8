package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

/**
 * A single shared sentinel, to be compared by reference.
 */
internal val CONDITION_FALSE: Any = Symbol("CONDITION_FALSE")

// Unwraps a node reference, otherwise treats the value itself as a node
internal fun Any?.asNode(): LockFreeLinkedListNode = (this as? NodeRef)?.node ?: this as LockFreeLinkedListNode
