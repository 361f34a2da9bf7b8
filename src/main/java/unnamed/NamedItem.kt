package unnamed

/**
 * Provides a name as text on top of the source element.
 */
interface NamedItem : SourceElementProvider {
    val name: String
}
