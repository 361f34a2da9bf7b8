package unnamed

/**
 * Pairs the matched text with the TextRange where it was found.
 */
public data class MatchGroup(public val value: String, public val range: TextRange)
