package unnamed

/**
 * Adds no members; all behaviour comes from ValueEmitter.
 */
internal class StateFlowCollector<T> : ValueEmitter<T> {

}
