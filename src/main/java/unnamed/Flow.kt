package unnamed

/**
 * An asynchronous stream of values that are delivered to a collector.
 */
internal interface Flow2<out T> {
    /**
     * Collects given flow.
     */
    public suspend fun collect(collector: ValueEmitter<@UnsafeVariance T>)
}
