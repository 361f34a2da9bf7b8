package unnamed

/**
 * Holds the queue this entry belongs to and its index there.
 */
internal interface QueueEntry {
    var task: IndexedQueue<*>

    var index: Int
}
