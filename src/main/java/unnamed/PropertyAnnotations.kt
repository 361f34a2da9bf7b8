package unnamed

/**
 * Keeps the given annotations and ties them to the property they belong to.
 */
class EnhancementAnnotations(
    annotations: Annotations,
    override val correspondingProperty: PropertyDescriptor
) : AnnotationsBase(annotations), EnhancementResultHandler
