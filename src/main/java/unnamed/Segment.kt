package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

import kotlin.coroutines.CoroutineContext

/**
 * Segment of a linked list that also implements [NotCompleted].
 */
internal abstract class Segment<S: Segment<S>>(
    @JvmField val segmentId: Long,
    prev: S?,
    pointers: Int
) : LinkedListNode<S>(prev), NotCompleted {
    /**
     * Lower 16 bits count cleaned slots and upper 16 bits count pointers, so 2 pointers and 5
     * cleaned slots read 2 * 65536 + 5 = 131077. The segment counts as removed only when the value
     * equals segmentSize, meaning no pointers and every slot cleaned.
     */
    @Volatile
    private var cleanedAndPointers = pointers shl POINTERS_SHIFT

    /**
     * Number of slots in this segment.
     */
    abstract val segmentSize: Int

    /**
     * Invoked on cancellation of a slot in this segment.
     *
     * @param index the index of the slot to be cleaned-up.
     * @param cause the cause of the cell cleanup.
     * @param context the coroutine context
     */
    abstract fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext)
    // ##################
    // # Segment Basics #
    // ##################

    /**
     * Returns `true` if this segment is removed from the list.
     */
    override fun isRemoved(): Boolean =
        cleanedAndPointersUpdater.get(this) == segmentSize && !isTail()

    // #####################
    // # Pointers Basics  #
    // #####################

    /**
     * Decrements the number of pointers to this segment.
     *
     * @return `true` if this segment is removed from the list.
     */
    fun releasePointer(): Boolean =
        cleanedAndPointersUpdater.addAndGet(this, -(1 shl POINTERS_SHIFT)).let { it == segmentSize && !isTail() }

    /**
     * Counts one more cleaned slot and removes this segment
     * once all slots are cleaned and no pointers remain.
     */
    fun retain() {
        // Count the cleaned slot, remove the segment if nothing is left in it
        if (cleanedAndPointersUpdater.incrementAndGet(this) == segmentSize) remove()
    }

    /**
     * Tries to increment the number of pointers to this segment.
     * Returns `true` on success or `false` if this segment is already removed.
     */
    fun tryRetain(): Boolean {
        // Retries until the compare-and-set wins against concurrent changes or the segment is seen
        // as removed.
        while (true) {
            // Read once per attempt so the removal check and the swap use the same snapshot.
            val curPointers = cleanedAndPointersUpdater.get(this)
            // Is this segment removed?
            if (curPointers == segmentSize && !isTail()) return false
            // Increment the number of pointers
            if (cleanedAndPointersUpdater.compareAndSet(this, curPointers, curPointers + (1 shl POINTERS_SHIFT))) return true
        }
    }

    companion object {
        /**
         * The field name string must match the volatile Int property, or newUpdater fails when the
         * class initialises.
         */
        @JvmField
        val cleanedAndPointersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(Segment::class.java, "cleanedAndPointers")

        /**
         * 16 lower bits for the cleaned slots count,
         * 16 upper bits for the number of pointers.
         */
        private const val POINTERS_SHIFT = 16
    }
}
