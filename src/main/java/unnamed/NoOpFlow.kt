package unnamed

/**
 * Acts as an empty flow: collect returns at once and emits nothing.
 */
class NoOpFlow : Flow<Any> {
    override suspend fun collect(collector: ValueEmitter<Any>) {
    }
}
