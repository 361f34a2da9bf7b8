/*
 * Converts between bytes and Base64 text. Decoding accepts both the standard and URL-safe
 * alphabets in the same input, skips whitespace and trailing padding, and returns null on any
 * other character or an impossible length. Encoding takes its output alphabet as a parameter and
 * defaults to the standard one.
 */
package unnamed

import okio.ByteString.Companion.encodeUtf8

private val standardAlphabet =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".encodeUtf8().toByteArray()

internal val urlSafeAlphabet =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".encodeUtf8().toByteArray()

internal fun String.decodeBase64ToArray(): ByteArray? {
    // Ignore trailing '=' padding and whitespace.
    var limit = length
    while (limit > 0) {
        val c = this[limit - 1]
        if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
            break
        }
        limit--
    }

    // If the input includes whitespace, this output array will be longer than necessary.
    val out = ByteArray(((limit * 6L) / 8L).toInt())
    var outCount = 0
    var inCount = 0

    var word = 0
    for (pos in 0 until limit) {
        val c = this[pos]

        val bits: Int
        when (c) {
            in 'A'..'Z' -> bits = c - 'A'
            in 'a'..'z' -> bits = c - 'a' + 26
            in '0'..'9' -> bits = c - '0' + 52
            '+', '-' -> bits = 62
            '/', '_' -> bits = 63
            '\n', '\r', ' ', '\t' -> continue
            else -> return null
        }

        // Append this char's 6 bits to the word.
        word = (word shl 6) or bits

        inCount++
        if (inCount % 4 == 0) {
            // We've read 4 chars for this word.
            out[outCount++] = (word shr 16).toByte()
            out[outCount++] = (word shr 8).toByte()
            out[outCount++] = word.toByte()
        }
    }

    when (inCount % 4) {
        // A single leftover char carries only 6 bits, which is less than a byte, so for example 5
        // significant chars are rejected.
        1 -> return null
        2 -> { // One byte of output, two chars of input.
            // The two chars fill bits 11..0 of word. Shifting left 12 moves them to bits 23..12,
            // and shr 16 then leaves their top 8 bits as the byte.
            out[outCount++] = (word shl 12 shr 16).toByte()
        }
        3 -> { // Two bytes of output, three chars of input.
            out[outCount++] = (word shl 6 shr 16).toByte()
            out[outCount++] = (word shl 6 shr 8).toByte()
        }
    }

    if (outCount == out.size) return out
    return out.copyOf(outCount)
}

internal fun ByteArray.encodeBase64(map: ByteArray = standardAlphabet): String {
    // Rounds up to whole 4-char groups: 4 bytes give (6 / 3) * 4 = 8 chars.
    val length = (size + 2) / 3 * 4
    val out = ByteArray(length)
    var index = 0
    // end is the largest multiple of 3 not above size; the 1 or 2 bytes after it are padded below.
    var end = size - size % 3
    var i = 0
    while (i < end) {
        val byte0 = this[i++]
        val byte1 = this[i++]
        val byte2 = this[i++]
        out[index++] = map[(byte0.toInt() and 0xff) shr 2]
        out[index++] = map[((byte0.toInt() and 0x03) shl 4) or ((byte1.toInt() and 0xff) shr 4)]
        out[index++] = map[((byte1.toInt() and 0x0f) shl 2) or ((byte2.toInt() and 0xff) shr 6)]
        out[index++] = map[byte2.toInt() and 0x3f]
    }
    when (size - end) {
        // One leftover byte fills one char plus 2 bits of a second, zero-filled, then two '='
        // complete the group.
        1 -> {
            val byte0 = this[i]
            out[index++] = map[(byte0.toInt() and 0xff) shr 2]
            out[index++] = map[((byte0.toInt() and 0x03) shl 4)]
            out[index++] = '='.code.toByte()
            out[index++] = '='.code.toByte()
        }
        2 -> {
            val byte0 = this[i++]
            val byte1 = this[i]
            out[index++] = map[(byte0.toInt() and 0xff) shr 2]
            out[index++] = map[((byte0.toInt() and 0x03) shl 4) or ((byte1.toInt() and 0xff) shr 4)]
            out[index++] = map[((byte1.toInt() and 0x0f) shl 2)]
            out[index++] = '='.code.toByte()
        }
    }
    return String(out)
}
