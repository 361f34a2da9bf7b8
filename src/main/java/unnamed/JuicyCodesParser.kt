/*
 * Turns a page body that hides its player setup inside a Run("...") call into playable links. The
 * payload is pulled out and rejoined, base64-decoded and unpacked with JsUnpacker. The sources
 * array in the result is then coerced into JSON and read entry by entry. An Indonesian subtitle
 * track found in the same unpacked text is attached to each link.
 */
package unnamed

import android.util.Base64
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import xyz.dalmeno.gomovies.model.LinkPlay

object JuicyCodesParser {
    // Extracts the base64 payload passed to Run("...") and joins its "+"-split parts
    fun extractPackedScript(body: String): String {
        // For Run("ab"+"cd"), group 2 is ab"+"cd, which the replace turns into abcd; when no Run
        // call is found, an empty string is returned.
        val pattern = Pattern.compile("(Run\\(\")([^;\\)]+)(\"\\))")
        val matcher = pattern.matcher(body)
        return if (matcher.find()) {
            matcher.group(2)!!.replace("\\\"\\+\\\"".toRegex(), "")
        } else {
            ""
        }
    }

    /**
     * Returns the file of the first track whose label contains "indo" in any case, or whose file
     * URL contains "indo". It returns an empty string when nothing matches or parsing fails.
     */
    fun findIndonesianTrack(dataUnpack: String): String {
        try {
            var indonesianTrack = ""
            val sourceArray =
                RegexUtil.findGroup(dataUnpack, "tracks:(\\[[^\\]]+\\])", 1, "")
            val callArray = JSONArray(sourceArray)
            val length = callArray.length()
            for (i in 0 until length) {
                val objSub = callArray.getJSONObject(i)
                val linkTrack = objSub.getString("file")
                val labelTrack = objSub.getString("label").toLowerCase(Locale.ROOT).contains("indo") or
                        linkTrack.contains("indo")
                if (labelTrack) {
                    indonesianTrack = linkTrack
                    break
                }
            }
            return indonesianTrack
        } catch (e: Exception) {
            Logger.error(e)
        }
        return ""
    }

    @Throws(JSONException::class)
    fun parseLinks(link: String, label: String, body: String): List<LinkPlay> {
        val res = extractPackedScript(body)

        Logger.log("JuicyCodes", res)

        val str = String(Base64.decode(res, Base64.DEFAULT))

        val jsonText = JsUnpacker(str).unpack()

        return if (jsonText.isNotEmpty()) {

            // Takes the text from the first '[' to the last ']' and quotes the bare file, type and
            // label keys so that JSONArray can parse it.
            val sourceArray =
                RegexUtil.findMatch(jsonText, "\\[.+\\]")
                    .replace("file:", "\"file\":")
                    .replace("type:", "\"type\":")
                    .replace("label:", "\"label\":")

            val callArray = JSONArray(sourceArray)

            val urls = ArrayList<LinkPlay>()
            val indonesianTrack = findIndonesianTrack(jsonText)

            val length = callArray.length()
            for (i in 0 until length) {
                val objSub = callArray.getJSONObject(i)

                val file = objSub.getString("file")
                val qualityLabel = objSub.getString("label")
                // A label such as "720p" gives 720, and a label with no digits falls back to 480.
                val quality =
                    RegexUtil.findValue(qualityLabel, "\\d+", "480").toInt()

                // Entries whose file contains no-video are skipped.
                if (!file.contains("no-video")) {

                    val list = LinkPlay(
                        linkOriginal = file, label = label,
                        quality = quality,
                        referer = link, range = "bytes=0-",
                        subtitle = indonesianTrack
                    )

                    urls.add(list)
                }
            }

            return urls
        } else {
            emptyList<LinkPlay>()
        }
    }
}
