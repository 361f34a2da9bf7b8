/*
 * Declares a hostname lookup contract and a default implementation that returns every address the
 * platform resolver yields, as a list.
 */
package unnamed

import java.net.InetAddress
import java.net.UnknownHostException

interface DnsResolver {

  @Throws(UnknownHostException::class)
  fun lookup(hostname: String): List<InetAddress>

  companion object {
    /** Resolves hostnames through the system's [InetAddress.getAllByName]. */
    @JvmField
    val SYSTEM: DnsResolver = object : DnsResolver {
      override fun lookup(hostname: String): List<InetAddress> {
        try {
          return InetAddress.getAllByName(hostname).toList()
        } catch (ex: NullPointerException) {
          val unknownHost = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
          unknownHost.initCause(ex)
          throw unknownHost
        }
      }
    }
  }
}
