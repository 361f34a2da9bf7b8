package unnamed

/**
 * A null enhancementAnnotations means the result has no annotations attached.
 */
internal data class EnhancementResult<T>(
    val result: T,
    val enhancementAnnotations: EnhancementAnnotations?
)
