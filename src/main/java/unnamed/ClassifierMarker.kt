/*
 * Marker interface extending the Kotlin reflection-internal classifier descriptor, with no members
 * of its own.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor

interface ClassifierMarker : ClassifierDescriptor
