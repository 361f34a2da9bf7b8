/*
 * Collector whose emit discards every value without suspending.
 */
package unnamed

class NoOpCollector : ValueEmitter<Any> {
    override suspend fun emit(value: Any) {
    }
}
