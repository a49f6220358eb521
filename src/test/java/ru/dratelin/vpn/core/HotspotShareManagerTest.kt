/*
 * Starts HotspotShareManager on a private PAC port and fetches the served PAC file. The first test
 * checks that the file routes through the HTTP proxy 10809 and SOCKS 10808 on the hotspot address,
 * with DIRECT last, and that stop frees the port. The second test asks for root NAT on a host
 * without su and expects it to stay off with an explanatory status.
 */
package ru.dratelin.vpn.core

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dratelin.vpn.TestSupport

class HotspotShareManagerTest {
    @Test
    fun servesPacNamingTheProxyPortsAndStopFreesIt() = runBlocking {
        // A port of its own: the service tests' PAC server uses the default one.
        val pacPort = TestSupport.closedPort()
        val manager = HotspotShareManager(pacPort = pacPort)
        manager.start()
        val state = manager.state.value
        assertTrue(state.isRunning)
        assertEquals("http://${state.hotspotIp}:$pacPort/vpn.pac", state.pacUrl)
        val pac = URL("http://127.0.0.1:$pacPort/vpn.pac").readText()
        assertTrue(pac.contains("PROXY ${state.hotspotIp}:10809; SOCKS5 ${state.hotspotIp}:10808; DIRECT"))
        manager.stop()
        assertFalse(manager.state.value.isRunning)
        // Binding throws if the PAC server still holds the port, which fails the test.
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(pacPort)) }.close()
    }

    @Test
    fun rootNatWithoutSuReportsRootUnavailable() = runBlocking {
        val manager = HotspotShareManager()
        manager.setRootNat(true)
        assertFalse(manager.state.value.rootNatEnabled)
        assertEquals("Root недоступен • Используйте Прокси / PAC", manager.state.value.rootStatusMessage)
    }
}
