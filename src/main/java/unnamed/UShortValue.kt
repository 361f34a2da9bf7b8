/*
 * Wraps a Short and reads its bits as unsigned, so (-1).toShort() compares above 1 and prints as
 * 65535.
 */
package unnamed

@JvmInline
value class UShortValue(val data: Short) : Comparable<UShortValue> {

    // Compares as unsigned 16-bit values
    override operator fun compareTo(other: UShortValue): Int {
        return (data.toInt() and 0xffff).compareTo(other.data.toInt() and 0xffff)
    }

    override fun toString(): String {
        return getValue(data)
    }

    private fun getValue(data: Short): String {
        return (data.toInt() and 0xffff).toString()
    }

    companion object
}
