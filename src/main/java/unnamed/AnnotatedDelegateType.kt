package unnamed

class AnnotatedDelegateType(
  delegate: AbstractSimpleType,
  override val annotations: EnhancementAnnotations
) : DelegatingSimpleType(delegate) {

  /**
   * Keeps the annotations when the wrapped type is swapped.
   */
  override fun replaceDelegate(delegate: AbstractSimpleType) = AnnotatedDelegateType(delegate, annotations)
}
