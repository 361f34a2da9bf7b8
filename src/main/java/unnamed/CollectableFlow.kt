package unnamed

interface CollectableFlow<out T> : Flow<T> {

    public override suspend fun collect(collector: ValueEmitter<@UnsafeVariance T>)
}
