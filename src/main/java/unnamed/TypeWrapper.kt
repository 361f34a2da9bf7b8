package unnamed

interface TypeWrapper : TypeRef {
    val delegate: TypeRef
    val isNullable: Boolean
}
