/*
 * Walks a CharArray by position, advancing index after each read and throwing
 * NoSuchElementException past the end.
 */
package unnamed

import java.util.NoSuchElementException

class CharArrayIterator(val array: CharArray) : CharIterator() {
    var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun nextChar(): Char =
        try {
            array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the post-increment so a failed read leaves index at array.size.
            index--
            throw NoSuchElementException(e.message)
        }
}
