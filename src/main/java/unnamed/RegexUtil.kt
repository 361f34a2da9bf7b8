/*
 * Gives the package's String regex and URL extensions more entry points. Each object method, under
 * several names per operation, passes its arguments straight to one extension, and the top-level
 * functions below repeat a few of them. Only findGroupOrNull matches by itself, compiling the
 * pattern on each call; buildUrl joins LinkClient's base URL and a query with '?'.
 */
package unnamed

import java.util.regex.Pattern

/**
 * The regex and URL helpers of RegexUtils.kt as plain functions, under the names the loaders and
 * providers call them by.
 */
object RegexUtils {
    /**
     * Default media type of the four request-body methods.
     */
    private const val FORM = "application/x-www-form-urlencoded; charset=UTF-8"

    /**
     * The five group lookups act alike, each handing its arguments to the String findGroup
     * extension, so a change to matching belongs there.
     */
    fun findGroup(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

    fun extractGroup(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

    fun matchGroup(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

    fun groupOrDefault(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

    fun findGroupOrDefault(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

    fun findFirstMatch(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun findMatch(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun findFirst(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun extractMatch(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun matchOrDefault(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun findValue(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

    fun extractBaseUrl(url: String) = url.extractBaseUrl()

    fun getBaseUrl(url: String) = url.extractBaseUrl()

    fun originOf(url: String) = url.extractBaseUrl()

    fun getDomain(url: String) = url.extractBaseUrl()

    fun extractHostName(url: String) = url.extractHostName()

    fun hostName(url: String) = url.extractHostName()

    fun getHost(url: String) = url.extractHostName()

    fun extractEvalScript(input: String) = input.extractEvalScript()

    fun parseResolution(input: String) = input.parseResolution()

    fun extractYear(input: String) = input.extractYear()

    /** The link service's address for a query. */
    fun buildUrl(query: String) = LinkClient.baseUrl + "?" + query

    fun toRequestBody(body: String, mediaType: String = FORM) = body.toMediaType(mediaType)

    fun toMediaType(body: String, mediaType: String = FORM) = body.toMediaType(mediaType)

    fun toFormBody(body: String, mediaType: String = FORM) = body.toMediaType(mediaType)

    fun toRequestBodyHolder(body: String, mediaType: String = FORM) = body.toMediaType(mediaType)
}

typealias RegexUtil = RegexUtils

/**
 * The explicit receiver makes input.findGroup resolve to the String extension rather than to this
 * function, so these copies do not call themselves.
 */
fun findGroup(input: String, regex: String, group: Int, default: String = "") = input.findGroup(regex, group, default)

fun findFirstMatch(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

fun extractBaseUrl(url: String) = url.extractBaseUrl()

fun extractHostName(url: String) = url.extractHostName()

fun extractYear(input: String) = input.extractYear()

fun parseResolution(input: String) = input.parseResolution()

/**
 * The String.findMatch extension below also compiles to a static findMatch taking three Strings,
 * so this one takes the JVM name findMatchIn; Kotlin callers still write findMatch.
 */
@JvmName("findMatchIn")
fun findMatch(input: String, regex: String, default: String = "") = input.findFirstMatch(regex, default)

fun String.findMatch(regex: String, default: String = "") = findFirstMatch(regex, default)

fun String.findGroupText(regex: String, group: Int = 1) = findGroup(regex, group)

fun String.findGroupOrDefault(regex: String, group: Int = 1, default: String = "") = findGroup(regex, group, default)

/** The group's text, or null when the pattern is not found. */
fun String.findGroupOrNull(regex: String, group: Int = 1): String? {
    // Only the first match counts: "a1b2".findGroupOrNull("(\\d)") gives "1". A group that took no
    // part in the match also gives null, and a group number above the pattern's count throws
    // IndexOutOfBoundsException.
    val m = Pattern.compile(regex).matcher(this)
    return if (m.find()) m.group(group) else null
}

fun String.findEval() = extractEvalScript()

fun String.baseUrl() = extractBaseUrl()

fun String.extractDirectory(regex: String, default: String = "") = findFirstMatch(regex, default)

/**
 * The media type is spelled out here because FORM is private to the object.
 */
fun String.toRequestBody(mediaType: String = "application/x-www-form-urlencoded; charset=UTF-8") = toMediaType(mediaType)
