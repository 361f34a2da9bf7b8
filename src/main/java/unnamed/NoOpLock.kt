/*
 * Implements SimpleLock with lock and unlock bodies that do nothing.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.storage.SimpleLock

internal object NoOpLock : SimpleLock {
    override fun lock() {}

    override fun unlock() {}
}
