package unnamed

/** The browser User-Agent the app sends to the sites: a desktop or a mobile one. */
object HeaderGenerator {
    private const val DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val MOBILE =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * These are fixed strings, so every call gives the same one.
     */
    fun generate(mobile: Boolean) = if (mobile) MOBILE else DESKTOP

    fun userAgent(mobile: Boolean) = generate(mobile)
}

object UserAgentProvider {
    /**
     * Always the desktop User-Agent.
     */
    fun getUserAgent() = HeaderGenerator.generate(false)
}

/** The request headers a source's links are fetched with. */
object HeaderProvider {
    /**
     * A new map on each call, holding only the desktop User-Agent.
     */
    fun headers(): Map<String, String> = mapOf("User-Agent" to HeaderGenerator.generate(false))

    fun defaultHeaders() = headers()
}

/** The language the film database answers in. */
object LanguageProvider {
    fun language() = locale
}
