/*
 * Iterates a FloatArray in order, one Float per nextFloat call.
 */
package unnamed

import java.util.NoSuchElementException

import kotlin.collections.FloatIterator as FloatList

class FloatArrayIterator(val array: FloatArray) : FloatList() {
    private var index = 0

    override fun nextFloat(): Float {
        try {
            return array[index++]
        }
        catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so index stays at array.size and hasNext keeps returning false.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    override fun hasNext(): Boolean = index < array.size
}
