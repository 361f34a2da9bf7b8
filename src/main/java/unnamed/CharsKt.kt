/*
 * Char helpers over java.lang.Character, plus a radix check that accepts only 2 through 36.
 */
package unnamed

internal fun Char.isWhitespaceOrSpace(): Boolean {
    return Character.isWhitespace(this) || Character.isSpaceChar(this)
}

/**
 * Returns -1 when the char is not a digit in that radix.
 */
internal fun Char.digitOf(radix: Int): Int {
    return Character.digit(this.code, radix)
}

internal fun checkRadix(radix: Int): Int {
    require(radix in IntRange(2, 36)) {
        "radix $radix was not in valid range ${IntRange(2, 36)}"
    }
    return radix
}
