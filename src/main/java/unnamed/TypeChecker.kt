/*
 * Contract for deciding whether two Kotlin type markers are equivalent.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker

interface TypeChecker {
  fun areEquivalent(first: KotlinTypeMarker, second: KotlinTypeMarker): Boolean
}
