/*
 * Singleton comparator that orders comparables in descending order; its reversed() gives natural
 * ascending order.
 */
package unnamed

import java.util.Comparator

object ReversedComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)

    override fun reversed(): Comparator<Comparable<Any?>> = naturalOrder()
}
