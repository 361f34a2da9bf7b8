package unnamed

import java.io.InputStream
import java.net.URLEncoder

/** Runs a call and returns its body as text, under the names the loaders call it by. */
object HttpUtils {
    /**
     * The four methods are interchangeable. Each delegates to the same executeToString, so a
     * change there changes all of them.
     */
    fun executeToString(call: ApiCall<ResponseBody>) = call.executeToString()

    fun readBody(call: ApiCall<ResponseBody>) = call.executeToString()

    fun fetchString(call: ApiCall<ResponseBody>) = call.executeToString()

    fun fetchText(call: ApiCall<ResponseBody>) = call.executeToString()
}

typealias ResponseDecoder = HttpUtils

fun ApiCall<ResponseBody>.bodyString() = executeToString()

fun ApiCall<ResponseBody>.toStringSync() = executeToString()

fun ApiCall<ResponseBody>.string() = executeToString()

/** Reads the whole stream as UTF-8 text and closes it. */
fun InputStream.readText(): String = bufferedReader().use { it.readText() }

/** Parses the text as an HTML document. */
fun String.parseHtml(): org.jsoup.nodes.Document = org.jsoup.Jsoup.parse(this)

object StreamUtils {
    // @JvmStatic lets Java callers write StreamUtils.readString(...) without going through
    // INSTANCE.
    @JvmStatic
    fun readString(inputStream: InputStream) = inputStream.readText()
}

object UrlHelper {
    /**
     * This is form encoding, so a space becomes "+" rather than "%20". That suits query strings
     * and form bodies, not path segments.
     */
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun getCookie(url: String) = CookieStore.getCookie(url)
}
