package unnamed

/**
 * Marker interface adding no members beyond KotlinTypeMarker.
 */
public interface ExtendedType : KotlinTypeMarker
