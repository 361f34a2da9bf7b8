package unnamed

/**
 * Marker type with no members of its own beyond AnnotatedDescriptor.
 */
interface AnnotatedMarker : AnnotatedDescriptor
