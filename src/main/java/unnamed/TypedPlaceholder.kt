package unnamed

/**
 * Declares no members of its own beyond ValueEmitter.
 */
class TypedPlaceholder<T>: ValueEmitter
