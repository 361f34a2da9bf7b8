package unnamed

/**
 * Adds no state to Snapshot<Any?>, so instances differ only by identity.
 */
class ObjectSentinel : Snapshot<Any?>
