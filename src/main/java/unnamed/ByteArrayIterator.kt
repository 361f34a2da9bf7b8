/*
 * Walks a byte array front to back, one byte per nextByte call.
 */
package unnamed

import java.util.NoSuchElementException

internal class ByteArrayIterator(private val array: ByteArray) : ByteIterator() {
    private var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun nextByte(): Byte {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the post-increment so repeated past-end calls keep index at size.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
