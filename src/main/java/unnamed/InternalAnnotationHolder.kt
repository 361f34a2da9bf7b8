package unnamed

object InternalAnnotationHolder {
    /**
     * Membership checks must match these two fully qualified names exactly.
     */
    val annotations = setOf(QualifiedName("kotlin.internal.NoInfer"), QualifiedName("kotlin.internal.Exact"))
}
