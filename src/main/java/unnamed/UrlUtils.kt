package unnamed

/** A link's scheme and host, e.g. "https://tusfiles.com" for "https://tusfiles.com/abc". */
object UrlUtils {
    fun baseUrl(url: String) = url.extractBaseUrl()
}
