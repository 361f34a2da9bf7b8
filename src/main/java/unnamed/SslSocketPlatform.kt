package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

/**
 * One TLS protocol-negotiation backend. getSelectedProtocol may return null when no protocol is
 * available.
 */
interface SslSocketPlatform {
    /** Returns true if this platform can be used on [sslSocket]. */
    fun matchesSocket(sslSocket: SSLSocket): Boolean

    /** Returns the protocol selected on [sslSocket]. */
    fun getSelectedProtocol(sslSocket: SSLSocket): String?

    /** Configures [protocols] on [sslSocket] for [hostname]. */
    fun configureProtocols(sslSocket: SSLSocket, hostname: String, protocols: List<@JvmWildcard Protocol>)

    /** Returns true if this platform is supported. */
    fun isSupported(): Boolean
}
