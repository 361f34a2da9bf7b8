/*
 * Walks an IntArray from index 0 as a primitive Int iterator; index is public and mutable, so
 * callers can move the position.
 */
package unnamed

import java.util.NoSuchElementException

import kotlin.collections.IntIterator as IntList

class IntArrayIterator(val array: IntArray) : IntList() {
    var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun nextInt(): Int {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // The postfix increment already ran before the failed read, so index goes back to
            // array.size.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
