/*
 * Checks that SRT parsing turns each numbered cue into a caption with millisecond times and its
 * lines joined by newlines, with tags dropped, across CRLF or LF endings, comma or dot before the
 * milliseconds, and a given charset.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleParserTest {

    @Test
    fun captionsKeepTheirTimesAndAllTheirLinesWithoutTags() {
        val srt = "1\r\n00:00:01,500 --> 00:00:03,250\r\n<i>Hello</i>\r\n<font color=\"red\">world</font>\r\n\r\n" +
            "2\r\n01:02:03.004 --> 01:02:05.000\r\nBye\r\n\r\n" +
            "3\n00:10:00,000 --> 00:10:01,000\nCafé"
        val captions = SubtitleParser().parseSrt(srt.byteInputStream(), "UTF-8")
        // 01:02:03.004 is 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
        assertEquals(listOf(1_500L to 3_250L, 3_723_004L to 3_725_000L, 600_000L to 601_000L), captions.map { it.startTime to it.endTime })
        assertEquals(listOf("Hello\nworld", "Bye", "Café"), captions.map { it.text })
        // the file's own text encoding is honoured
        assertEquals("Café", SubtitleParser().parseSrt(srt.toByteArray(Charsets.ISO_8859_1).inputStream(), "ISO-8859-1").last().text)
    }
}
