package unnamed

/**
 * Typed as a Flow of Any, so collectors receive items without a narrower type.
 */
class PlaceholderCallback: Flow<Any>
