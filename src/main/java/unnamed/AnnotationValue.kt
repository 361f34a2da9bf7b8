package unnamed

import java.lang.annotation.Annotation

class AnnotationValue
/*
 * annotation must not be null
 */
    constructor(name: Name?, val annotation: Annotation) : AnnotationArgument(name),
    JavaAnnotationValue {
    // Builds a new wrapper on every call; nothing is cached.
    override fun toAnnotationArgument(): AnnotationArgumentValue {
        val result: JavaAnnotationAsArgument = JavaAnnotationAsArgument(annotation)
        return result
    }
}
