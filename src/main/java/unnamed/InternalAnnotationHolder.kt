/*
 * Holds a fixed set of two qualified names: kotlin.internal.NoInfer and kotlin.internal.Exact.
 */
package unnamed

private typealias QualifiedName = kotlin.reflect.jvm.internal.impl.name.FqName

object InternalAnnotationHolder {
    val annotations = setOf(QualifiedName("kotlin.internal.NoInfer"), QualifiedName("kotlin.internal.Exact"))
}
