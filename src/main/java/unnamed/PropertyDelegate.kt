/*
 * Declares a read-only property type that is also a ZeroArgFunction and exposes its delegate
 * object.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase
import kotlin.reflect.KProperty

private typealias PropertyBase<V> = KProperty<V>

interface PropertyDelegate<V> : PropertyBase<V>, ZeroArgFunction<V> {
    val delegate: Any
    override val getter: Getter<V>

    interface Getter<V> : KProperty.Getter<V>, ZeroArgFunction<V>
}
