package unnamed

public fun String.utf8Size(beginIndex: Int = 0, endIndex: Int = length): Long {
    var result = 0L

    // An empty range returns 0.
    require(beginIndex >= 0) { "beginIndex < 0: $beginIndex" }
    require(endIndex >= beginIndex) { "endIndex < beginIndex: $endIndex < $beginIndex" }
    require(endIndex <= length) { "endIndex > string.length: $endIndex > $length" }

    var i = beginIndex
    while (i < endIndex) {
        val c = this[i]

        when {
            c.code < 0x80 -> {
                result++

                // Expected: 1 byte
                i++
            }

            c.code < 0x800 -> {
                result += 2

                // Expected: 2 bytes
                i++
            }

            // Other non-surrogates take 3 bytes, e.g. '€' (0x20AC).
            c.code < 0xd800 || c.code > 0xdfff -> {
                result += 3

                // Expected: 3 bytes
                i++
            }

            else -> {
                // c is a surrogate. Make sure it is a high surrogate & that its successor is a low surrogate.
                // If not, the UTF-8 encoding is 0x3f, aka '?'
                val low = (if (i + 1 < endIndex) this[i + 1].code else 0).toChar()
                // A low surrogate first, a high surrogate without a following low one, or one at
                // endIndex each count as 1 byte. A valid pair counts 4 and consumes both chars.
                if (c.code > 0xdbff || low.code < 0xdc00 || low.code > 0xdfff) {
                    result++
                    i++
                } else {
                    // Expected: 4 bytes (valid pair)
                    result += 4
                    i += 2
                }
            }
        }
    }
    return result
}
