package unnamed

/**
 * Marker subtype that adds no members.
 */
interface SourceMarker : Marker
