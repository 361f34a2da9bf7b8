package unnamed

/**
 * Property that is callable with no arguments and exposes its delegate.
 */
interface PropertyDelegate<V> : PropertyBase<V>, ZeroArgFunction<V> {
    val delegate: Any
    val getter: Getter<V>

    interface Getter<V> : PropertyBase.Getter<V>, ZeroArgFunction<V>
}
