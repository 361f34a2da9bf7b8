/*
 * An abstract collection that is also a ClassifierDescriptor; size always returns the subclass's
 * elementCount.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor

abstract class SizedCollection<E : Any> : java.util.AbstractCollection<E>() , ClassifierDescriptor {
    final override val size: Int
        get() = elementCount()

    abstract fun elementCount(): Int
}
