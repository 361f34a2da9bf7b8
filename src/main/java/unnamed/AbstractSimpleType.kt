package unnamed

import kotlin.collections.joinTo
import kotlin.reflect.jvm.internal.impl.renderer.DescriptorRenderer

abstract class AbstractSimpleType : SimpleTypeBase(), SimpleTypeMarker, AnnotatedType {

    /**
     * Renders as "[annotation] Name<A, B>?": annotations come first in brackets, and "?" is
     * appended only when nullable.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            for (annotationDescriptor in annotations) {
                append("[", DescriptorRenderer.j.renderAnnotation(annotationDescriptor), "] ")
            }
            append(constructorName)
            // Without arguments no angle brackets are written, so a plain type never shows "<>".
            if (arguments.isNotEmpty()) {
                arguments.joinTo(
                    buffer = this, separator = ", ", prefix = "<", postfix = ">"
                )
            }
            if (isMarkedNullable) {
                append("?")
            }
        }.toString()
    }

    abstract fun withNullability2(newNullability: Boolean): AbstractSimpleType
    abstract fun replaceAnnotations2(newAnnotations: Annotations): AbstractSimpleType
}
