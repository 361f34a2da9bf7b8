package unnamed

/**
 * unwrap returns this type itself, and every replace method keeps the result a SimpleTypeBase.
 */
abstract class SimpleTypeBase : KotlinType() {
    final override fun unwrap(): SimpleTypeBase = this

    abstract fun withNullability(nullable: Boolean): SimpleTypeBase
    abstract fun replaceAttributes(newAttributes: TypeAttributes): SimpleTypeBase

    abstract fun replaceAnnotations(newAnnotations: Annotations): SimpleTypeBase
}
