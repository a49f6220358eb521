/*
 * Immutable snapshot of hotspot proxy-sharing settings; the client-facing PAC URL and proxy
 * endpoints are rebuilt from the IP and ports on every read.
 */
package ru.dratelin.vpn.core

data class HotspotShareState(
    val isRunning: Boolean = false,
    val hotspotInterface: String = "Ожидание точки доступа",
    val hotspotIp: String = "192.168.43.1",
    val isTetheringDetected: Boolean = false,
    val socksPort: Int = DrateLinVpnService.SOCKS_PORT,
    val httpPort: Int = DrateLinVpnService.HTTP_PORT,
    val pacPort: Int = 10810,
    val rootNatEnabled: Boolean = false,
    val rootStatusMessage: String = "Без root (Прокси / PAC)"
) {
    val pacUrl: String get() = "http://$hotspotIp:$pacPort/vpn.pac"
    val httpProxyEndpoint: String get() = "$hotspotIp:$httpPort"
    val socksProxyEndpoint: String get() = "$hotspotIp:$socksPort"
}
