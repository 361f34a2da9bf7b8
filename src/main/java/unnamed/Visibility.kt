package unnamed

abstract class Visibility(name: String, isPublicAPI: Boolean) {
    private val name: String
    private val isPublicAPI: Boolean

    init {
        this.name = name
        this.isPublicAPI = isPublicAPI
    }

    /**
     * The result may be null; ordering comes entirely from DescriptorVisibilities.compare.
     */
    open fun compareTo(visibility: Visibility): Int? {
        return DescriptorVisibilities.compare(this, visibility)
    }

    fun isPublicAPI(): Boolean {
        return isPublicAPI
    }

    open val internalDisplayName: String
        get() = name

    open fun normalize(): Visibility {
        return this
    }

    /**
     * Final, so subclasses change the printed form only by overriding internalDisplayName.
     */
    final override fun toString(): String {
        return internalDisplayName
    }
}
