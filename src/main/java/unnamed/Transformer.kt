package unnamed

/**
 * Maps one Transformable to another, which the caller then uses.
 */
interface Transformer {
    fun transform(observable: Transformable): Transformable
}
