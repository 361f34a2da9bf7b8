package unnamed

/**
 * Marker with no members of its own, adding only the ClassifierDescriptor supertype.
 */
interface SizedMarker : ClassifierDescriptor
