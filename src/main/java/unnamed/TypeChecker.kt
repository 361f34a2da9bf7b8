package unnamed

interface TypeChecker {
  /**
   * True when this checker counts the two type markers as equivalent.
   */
  fun areEquivalent(first: KotlinTypeMarker, second: KotlinTypeMarker): Boolean
}
