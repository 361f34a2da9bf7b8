package unnamed

/**
 * An item that carries a type reference.
 */
interface TypedItem : ItemBase {
    val type: TypeRef
}
