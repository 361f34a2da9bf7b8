/*
 * Iterates a DoubleArray's values in order as a primitive DoubleIterator, one index step per call.
 */
package unnamed

import java.util.NoSuchElementException

import kotlin.collections.DoubleIterator as DoubleList

/**
 * An `Iterator` over a sequence of values of type `Double`.
 */
class DoubleArrayIterator(private val array: DoubleArray) : DoubleList() {
    private var index = 0
    override fun hasNext(): Boolean = index < array.size
    override fun nextDouble(): Double {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // The index is moved back so later calls keep failing the same way instead of drifting
            // further.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
