/*
 * Reads SRT subtitles into Subtitle cues with start and end times in milliseconds.
 */
package unnamed

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.regex.Matcher
import java.util.regex.Pattern

class SubtitleParser {

    /**
     * The stream is read whole, each line ending in \n, then scanned by one regex; a null encode
     * uses the platform charset. An IOException, including an unknown charset name, is printed and
     * yields an empty list.
     */
    fun parseSrt(
        inputStream: InputStream,
        encode: String?
    ): List<Subtitle> {
        try {
            val bufferedReader = if (encode == null) {
                BufferedReader(InputStreamReader(inputStream))
            } else {
                BufferedReader(InputStreamReader(inputStream, encode))
            }
            val data = StringBuilder()
            var line = bufferedReader.readLine()
            while (line != null) {
                data.append("$line\n")
                line = bufferedReader.readLine()
            }
            // A cue is a timing line, with . or , before milliseconds, then text up to the first
            // blank line; "00:01:02,500 --> 00:01:04,000" gives from 62500 and to 64000.
            var matcher: Matcher =
                Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})[.,](\\d{3})\\s-->\\s(\\d{2}):(\\d{2}):(\\d{2})[.,](\\d{3})\\n(.*(?:\\r?\\n(?!\\r?\\n).*)*)")
                    .matcher(data.toString())
            val subtitles = mutableListOf<Subtitle>()
            while (matcher.find()) {
                // Tags such as <i> are stripped from the text before trimming.
                subtitles.add(
                    Subtitle(
                        content = matcher.group(9).replace("<[^<>]+>".toRegex(), "").trim(),
                        from = (matcher.group(1).toInt() * 60 * 60 * 1000 + matcher.group(2)
                            .toInt() * 60 * 1000 + matcher.group(3)
                            .toInt() * 1000 + matcher.group(4).toInt()).toLong(),
                        to = (matcher.group(5).toInt() * 60 * 60 * 1000 + matcher.group(6)
                            .toInt() * 60 * 1000 + matcher.group(7)
                            .toInt() * 1000 + matcher.group(8).toInt()).toLong()
                    )
                )
            }
            return subtitles
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return emptyList()
    }

    companion object
}
