package unnamed

/**
 * Adds no members; all behaviour comes from ValueEmitter.
 */
internal class SharedFlowCollector<T>: ValueEmitter<T>{

}
