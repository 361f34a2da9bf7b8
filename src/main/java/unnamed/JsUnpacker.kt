package unnamed

/**
 * Unpacks a script packed with Dean Edwards' P.A.C.K.E.R. ("eval(function(p,a,c,k,e,d){...}(
 * 'payload',radix,count,'w1|w2|...'.split('|'),0,{}))"): every word of the payload is a number in
 * the given radix that indexes the word list, and an empty entry keeps the word as it is.
 * [unpack] gives "" when the text is not a packed script.
 */
class JsUnpacker(private val packed: String) {

    fun unpack(): String = unpack(0)

    /** Unpacks with [radix], or with the radix the script names when it is 0. */
    fun unpack(radix: Int): String {
        val m = ARGS.find(packed) ?: return ""
        // Unescapes \' and \\ from the single-quoted JS literal.
        val payload = m.groupValues[1].replace("\\'", "'").replace("\\\\", "\\")
        // An explicit radix wins. "[]" or an unparsable radix group falls back to 62.
        val base = if (radix > 0) radix else m.groupValues[2].toIntOrNull() ?: 62
        val words = m.groupValues[4].split("|")
        return WORD.replace(payload) { word ->
            val index = decode(word.value, base)
            // A word that is no valid number in the radix, or that indexes past the list, stays as
            // written.
            if (index in words.indices && words[index].isNotEmpty()) words[index] else word.value
        }
    }

    private fun decode(word: String, base: Int): Int {
        var n = 0
        for (c in word) {
            val d = DIGITS.indexOf(c)
            // A digit at or above the radix makes the word undecodable, e.g. "z" with radix 10.
            // With radix 36, "1a" decodes to 1*36+10 = 46.
            if (d < 0 || d >= base) return -1
            n = n * base + d
        }
        return n
    }

    companion object {
        /**
         * Group 1 is greedy under DOT_MATCHES_ALL, so the payload runs to the last quote that is
         * followed by the radix, count and word-list tail.
         */
        private val ARGS = Regex("""\}\s*\(\s*'(.*)'\s*,\s*(\d+|\[\])\s*,\s*(\d+)\s*,\s*'(.*?)'\.split\('\|'\)""", RegexOption.DOT_MATCHES_ALL)
        private val WORD = Regex("\\b\\w+\\b")
        private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

        /** Whether the text holds a packed script. */
        fun detect(text: String) = ARGS.containsMatchIn(text)
    }
}

typealias PackerUnpacker = JsUnpacker
typealias PackedScriptUnpacker = JsUnpacker
typealias Unpacker = JsUnpacker
