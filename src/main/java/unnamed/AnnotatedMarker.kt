/*
 * Marker interface extending the Kotlin reflection-internal annotated descriptor, through a
 * private alias.
 */
package unnamed

private typealias AnnotatedDescriptor = kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotated

interface AnnotatedMarker : AnnotatedDescriptor
