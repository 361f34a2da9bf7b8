/*
 * Wraps the standard library's LongProgression. The constructor rejects a step of zero or
 * Long.MIN_VALUE, and each iterator call rebuilds a library progression from first, last and step.
 */
package unnamed

public open class LongProgression
public constructor(start: Long, endInclusive: Long, step: Long) : Iterable<Long> {

    init {
        if (step == 0L) throw kotlin.IllegalArgumentException("Step must be non-zero.")
        if (step == Long.MIN_VALUE) throw kotlin.IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.")
    }

    public val first: Long = start

    // Last is the final value actually reached, e.g. start 1, end 10 and step 4 give 9.
    public val last: Long = kotlin.ranges.LongProgression.fromClosedRange(start, endInclusive, step).last

    public val step: Long = step

    override fun iterator(): LongIterator {
        return kotlin.ranges.LongProgression.fromClosedRange(first, last, step).iterator()
    }

    companion object
}
