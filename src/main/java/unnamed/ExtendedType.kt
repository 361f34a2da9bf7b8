/*
 * Marker interface that tags a type model as a KotlinTypeMarker.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker

public interface ExtendedType : KotlinTypeMarker
