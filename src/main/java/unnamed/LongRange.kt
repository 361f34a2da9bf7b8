package unnamed

/**
 * A range of values of type `Long`.
 */
class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive, 1), ClosedRange<Long> {
    /**
     * The minimum value of the range.
     */
    override val start: Long get() = first
    /**
     * The maximum value of the range.
     */
    override val endInclusive: Long get() = last

    /**
     * Checks if the specified [value] belongs to this range.
     */
    override operator fun contains(value: Long): Boolean = first <= value && value <= last

    /**
     * Checks if the range is empty.
     */
    override fun isEmpty(): Boolean = first > last

    /**
     * All empty ranges compare equal whatever their bounds, e.g. 1..0 equals 5..2.
     */
    override fun equals(other: Any?): Boolean = other is LongRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * Empty ranges all hash to -1 to agree with equals; each bound folds its high 32 bits into its
     * low bits.
     */
    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    override fun toString(): String = "$first..$last"

    /**
     * EMPTY is empty because its first (1) exceeds its last (0).
     */
    companion object {
        /** An empty range of values of type Long. */
        val EMPTY: LongRange = LongRange(1, 0)
    }
}
