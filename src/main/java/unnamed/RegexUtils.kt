/*
 * String helpers: regex lookups through java.util.regex that fall back to a default when nothing
 * matches, and the extractors built on them.
 */
package unnamed

import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps this string as a request body of the given media type, form-encoded UTF-8 by default.
 */
fun String.toMediaType(mediaType: String = "application/x-www-form-urlencoded; charset=UTF-8")
    : RequestBodyHolder = run {
    this.toRequestBody(mediaType.toMediaType())
}

fun String.findGroup(regex: String, group: Int, default: String = ""): String {
    val m = Pattern.compile(regex).matcher(this)
    return if (m.find()) {
        m.group(group)
    } else default
}

/**
 * Takes the first number without a leading zero, e.g. "720p" gives 720; with no such number it
 * yields 480.
 */
fun String.parseResolution(): Int {
    return findFirstMatch("[1-9]\\d*", "480").toInt()
}

fun String.findFirstMatch(regex: String, default: String = ""): String {
    val m = Pattern.compile(regex).matcher(this)
    return if (m.find()) {
        m.group()
    } else default
}

fun String.extractBaseUrl(): String {
    return findFirstMatch("https?:\\/\\/[^\\/]+")
}

fun String.extractEvalScript(): String {
    return findFirstMatch("eval\\(.+\\.split\\('\\|'\\)\\,0\\,\\{\\}\\)\\)", "")
}

fun String.extractHostName(): String {
    return findFirstMatch("[^\\/,\\.]+\\.[^\\/,\\.]+\\/").replace("\\..+".toRegex(), "")
        .replaceFirstChar { it.uppercaseChar() }
}

fun String.extractYear(): String {
    return findFirstMatch("\\d{4}")
}
