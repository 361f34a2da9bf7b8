/*
 * Lets a soft-referenced lazy value act as a delegated property via invoke.
 */
package unnamed

import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.ReflectProperties

private typealias StoredValue<T> = ReflectProperties.LazySoftVal<T>

operator fun <T> StoredValue<out T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()

