package unnamed

/**
 * Declares no members of its own; Q is only a type parameter.
 */
interface QueryBase<Q> : QueryMarker
