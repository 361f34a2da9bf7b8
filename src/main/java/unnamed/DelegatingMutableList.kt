package unnamed

class DelegatingMutableList<T> internal constructor(
    internal val delegate: MutableList<T>
) : AbstractMutableList<T>() {
    override val size: Int
        get() = delegate.size

    override operator fun get(index: Int): T =
        delegate[indexForElement(index)]

    override fun add(index: Int, element: T) {
        delegate.add(positionForInsert(index), element)
    }

    override fun clear() {
        delegate.clear()
    }

    override fun removeAt(index: Int): T =
        delegate.removeAt(indexForElement(index))

    override operator fun set(index: Int, element: T): T =
        delegate.set(indexForElement(index), element)
}
