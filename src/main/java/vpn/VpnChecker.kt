/*
 * Scans the network interfaces for one that is up and whose name starts with a tunnel prefix.
 */
package vpn

import java.net.NetworkInterface

/** A VPN is up when a tunnel interface (tun/ppp/ipsec) is up. */
object VpnChecker {
    fun isVpnActive(): Boolean = try {
        // The match is by prefix, so "tun0" and "ppp1" count. A null interface list is treated as
        // empty and gives false.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { nif ->
            nif.isUp && listOf("tun", "ppp", "pptp", "ipsec").any { nif.name.startsWith(it) }
        }
    } catch (e: Exception) {
        // A failure while listing interfaces reads as no VPN.
        false
    }
}
