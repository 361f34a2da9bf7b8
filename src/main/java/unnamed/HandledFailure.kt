/*
 * Pairs a Throwable with a handled flag that an atomic field updater moves from 0 to 1 at most
 * once, even when threads race.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal open class HandledFailure(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {
    @Volatile
    private var _handled = if (handled) 1 else 0

    val isHandled: Boolean
        get() = HANDLED_UPDATER[this] != 0

    /**
     * Only the first caller gets true. Later calls return false and leave the flag at 1.
     */
    fun markHandled() = HANDLED_UPDATER.compareAndSet(this, 0, 1)

    override fun toString(): String = "${this.classSimpleName}[$cause]"

    companion object {
        @JvmField
        val HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            HandledFailure::class.java, "_handled"
        )
    }
}
