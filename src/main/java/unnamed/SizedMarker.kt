/*
 * A marker interface that adds no members to ClassifierDescriptor.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor

interface SizedMarker : ClassifierDescriptor
