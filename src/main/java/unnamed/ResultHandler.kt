package unnamed

/**
 * Adds no members; it is usable wherever a ResultCallback is expected.
 */
interface ResultHandler : ResultCallback
