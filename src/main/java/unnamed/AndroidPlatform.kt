package unnamed

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol

internal class AndroidPlatform : PlatformBase() {

  /**
   * Order matters: the first provider whose matchesSocket accepts a socket handles it. Unsupported
   * providers are dropped once, at construction.
   */
  private val providers: List<SslSocketPlatform> =
      listOfNotNull(
          NativeSocketPlatform.build(),
          DeferredSocketPlatform(ProviderSocketPlatform.build()),
          DeferredSocketPlatform(ConscryptSocketPlatform.build()),
          DeferredSocketPlatform(BouncyCastleSocketPlatform.build())
      )
          .filter { it.isSupported() }

  /**
   * Falls back to the base cleaner when the Android one cannot be built.
   */
  override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
      AndroidCertificateChainCleaner.buildIfSupported(trustManager)
          ?: super.buildCertificateChainCleaner(trustManager)

  override fun configureTls(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    val provider = providers.firstOrNull { it.matchesSocket(sslSocket) }
    // A socket no provider matches is left unconfigured, and selectProtocol returns null for it.
    provider?.configureProtocols(sslSocket, hostname, protocols)
  }

  override fun selectProtocol(sslSocket: SSLSocket): String? {
    val provider = providers.firstOrNull { it.matchesSocket(sslSocket) }
    return provider?.getSelectedProtocol(sslSocket)
  }

  @SuppressLint("NewApi")
  override fun isCleartextPermitted(hostname: String): Boolean {
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
  }

  companion object {
    /**
     * Only Android 10 (API 29) and above use this platform.
     */
    private val tlsExtensionsSupported = isAndroid && Build.VERSION.SDK_INT >= 29

    fun buildIfSupported(): PlatformBase? {
      return if (isAvailable()) {
        AndroidPlatform()
      } else null
    }

    fun isAvailable(): Boolean {
      return tlsExtensionsSupported
    }
  }
}
