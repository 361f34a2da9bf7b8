/*
 * A mutable entry-set base whose contains and remove are final and forward to two abstract entry
 * methods.
 */
package unnamed

private typealias AbstractEntryCollection<E> = AbstractMutableSet<E>

abstract class EntrySetBase<E : Map.Entry<K, V>, K, V> : AbstractEntryCollection<E>() {

    final override fun contains(element: E): Boolean {
        return containsEntry(element)
    }

    final override fun remove(element: E): Boolean {
        return removeEntry(element)
    }

    // Subclasses supply membership and removal here, typed by plain Map.Entry<K, V>.
    abstract fun containsEntry(element: Map.Entry<K, V>): Boolean
    abstract fun removeEntry(element: Map.Entry<K, V>): Boolean
}
