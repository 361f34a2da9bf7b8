package unnamed

/** The extra request headers a host's video files are played with (LinkPlay.customHeaders). */
object LinkHeaders {

    /** The host's address as Origin. */
    fun forHost(host: String): Map<String, String> = mapOf("Origin" to host.trimEnd('/'))
}
