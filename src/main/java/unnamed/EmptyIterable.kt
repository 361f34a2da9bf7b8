package unnamed

/**
 * Shared singleton: every iterator is the same empty iterator, and skip returns itself.
 */
object EmptyIterable : ElementSequence<Nothing>, DropSequence<Nothing> {
    override fun iterator(): Iterator<Nothing> = EmptyIterator

    /** Returns an empty sequence, that is this sequence itself. */
    override fun skip(n: Int): EmptyIterable = this
}
