package ru.dratelin.vpn.core

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotShareManagerTest {
    @Test
    fun servesPacNamingTheProxyPortsAndStopFreesIt() = runBlocking {
        val manager = HotspotShareManager()
        // The service tests' PAC server may still be letting its port go.
        repeat(100) { if (runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(10810)) }.close() }.isFailure) Thread.sleep(100) }
        manager.start()
        val state = manager.state.value
        assertTrue(state.isRunning)
        assertEquals("http://${state.hotspotIp}:10810/vpn.pac", state.pacUrl)
        val pac = URL("http://127.0.0.1:10810/vpn.pac").readText()
        assertTrue(pac.contains("PROXY ${state.hotspotIp}:10809; SOCKS5 ${state.hotspotIp}:10808; DIRECT"))
        manager.stop()
        assertFalse(manager.state.value.isRunning)
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(10810)) }.close()
    }

    @Test
    fun rootNatWithoutSuReportsRootUnavailable() = runBlocking {
        val manager = HotspotShareManager()
        manager.setRootNat(true)
        assertFalse(manager.state.value.rootNatEnabled)
        assertEquals("Root недоступен • Используйте Прокси / PAC", manager.state.value.rootStatusMessage)
    }
}
