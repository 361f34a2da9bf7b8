/*
 * Describes an element that records which heap holds it and its index there.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ThreadSafeHeap

@OptIn(InternalCoroutinesApi::class)
private typealias IndexedQueue<T> = ThreadSafeHeap<T>

@OptIn(InternalCoroutinesApi::class)
internal interface QueueEntry {
    var task: IndexedQueue<*>

    var index: Int
}
