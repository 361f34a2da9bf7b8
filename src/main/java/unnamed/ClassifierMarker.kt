package unnamed

/**
 * Marker type with no members of its own beyond ClassifierDescriptor.
 */
interface ClassifierMarker : ClassifierDescriptor
