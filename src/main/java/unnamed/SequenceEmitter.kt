/*
 * Subclasses emit single values or drain an iterator, and emitAll passes a sequence's iterator to
 * emitIterator.
 */
package unnamed

abstract class SequenceEmitter<T> {
    abstract suspend fun emit(value: T)

    abstract suspend fun emitIterator(iterator: Iterator<T>)

    suspend fun emitAll(sequence: Sequence<T>) {
        this.emitIterator(sequence.iterator())
    }
}
