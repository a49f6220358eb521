/*
 * Runs the VPN service end to end inside Robolectric: ShadowTunBuilder turns the TUN into a pipe
 * descriptor, RelayStandIn provides the vless server, and a local HttpServer acts as the web
 * target and as the health-check and exit-IP endpoints. Each test gets a fresh repository
 * singleton. Commands go in by calling onStartCommand with intent actions. Effects are read from
 * the static telemetry flow, the diagnostics log, and whether the fixed local ports 10808, 10809,
 * 10810 and 19840 are bound. waitFor drains the main looper while it polls, so main-thread work
 * posted by the service gets to run. A second class runs without the TUN shadow to show how a
 * refused TUN ends.
 */
package ru.dratelin.vpn.core

import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.dratelin.vpn.ShadowTunBuilder
import ru.dratelin.vpn.TestSupport
import standin.RelayStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class DrateLinVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var relay: RelayStandIn
    private lateinit var web: HttpServer
    private lateinit var repo: CloudSyncRepository
    /**
     * Built lazily on the first send, so setUp has already reset the repository and set the URLs
     * when the service is created.
     */
    private val service by lazy { Robolectric.buildService(DrateLinVpnService::class.java).create().get() }

    @Before
    fun setUp() {
        // Clears the singleton field so getInstance below builds a new repository for this test.
        TestSupport.resetRepository()
        repo = CloudSyncRepository.getInstance(app)
        // A null prepare result makes VpnService.prepare report the permission as granted, so the
        // start is not held up waiting for user consent.
        ShadowVpnService.setPrepareResult(null)
        relay = RelayStandIn().start()
        web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers with its own path, so tests can see which request went through
            // the tunnel.
            createContext("/") { ex ->
                val body = "hello through ${ex.requestURI.path}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Static overrides point the service's checks at the local server on its random port.
        DrateLinVpnService.healthCheckUrl = "http://127.0.0.1:${web.address.port}/health"
        DrateLinVpnService.exitIpUrl = "http://127.0.0.1:${web.address.port}/trace"
    }

    @After
    fun tearDown() {
        send("ru.dratelin.vpn.STOP_VPN")
        // Port 10809 must be released before the next test starts the tunnel again.
        waitFor { !DrateLinVpnService.isRunning() && portFree(10809) }
        relay.stop()
        web.stop(0)
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        // Delivers each command straight into onStartCommand with flags 0 and start id 1.
        service.onStartCommand(Intent(action).apply(extras), 0, 1)
    }

    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; log: ${DrateLinVpnService.telemetry.value.statusLog}" }
            // Idling the main looper on each round runs work the service posted to the main
            // thread, which would otherwise wait in Robolectric's paused looper.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * reuseAddress lets a port left in TIME_WAIT count as free, so binding fails only while a
     * listener still holds it.
     */
    private fun portFree(port: Int) = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }.close() }.isSuccess

    /**
     * By default requests go through the HTTP proxy inbound on 10809.
     */
    private fun fetchThroughTunnel(path: String, proxy: Proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10809))): String {
        val conn = URL("http://127.0.0.1:${web.address.port}$path").openConnection(proxy)
        conn.connectTimeout = 5_000
        return conn.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun connect() {
        // The profile points at the relay, so tunnel traffic reaches the local web server through
        // it.
        repo.importAndSelectUriImmediate(TestSupport.vless(relay.port, "Local"))
        send("ru.dratelin.vpn.START_VPN")
        waitFor { DrateLinVpnService.isRunning() }
    }

    @Test
    fun connectCarriesRequestEndToEndAndStopFreesPorts() {
        connect()
        assertEquals(VpnConnectionStage.CONNECTED, DrateLinVpnService.telemetry.value.stage)
        assertEquals("hello through /page", fetchThroughTunnel("/page"))
        // The same tunnel also carries a request through the SOCKS inbound on 10808.
        assertEquals("hello through /socks", fetchThroughTunnel("/socks", Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))))
        // Byte counters update asynchronously, hence the wait instead of a direct check.
        waitFor { DrateLinVpnService.telemetry.value.totalRxBytes > 0 }
        send("ru.dratelin.vpn.STOP_VPN")
        // Stopping must release the HTTP, SOCKS and bridge ports.
        waitFor { !DrateLinVpnService.isRunning() && portFree(10809) && portFree(10808) && portFree(19840) }
        assertEquals(VpnConnectionStage.DISCONNECTED, DrateLinVpnService.telemetry.value.stage)
        assertTrue(VpnDiagnostics.readTail(app).contains("event=STOP"))
    }

    @Test
    fun noSelectedProfileEndsDisconnectedWithReason() {
        // No profile was selected in this test, so the start fails.
        send("ru.dratelin.vpn.START_VPN")
        waitFor { "Профиль не выбран" in DrateLinVpnService.telemetry.value.statusLog }
        waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(DrateLinVpnService.isRunning())
        // When it gives up, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(VpnDiagnostics.readTail(app).contains("event=FAILURE"))
    }

    @Test
    fun actionsWhileConnected() {
        connect()
        // Mode and dual-link flag come as extras, and the tunnel must still carry traffic after
        // the change.
        send("ru.dratelin.vpn.UPDATE_MODE") { putExtra("stream_mode", "MAX"); putExtra("dual_link", true) }
        waitFor { VpnDiagnostics.readTail(app).contains("event=UPDATE_MODE") }
        assertEquals("hello through /mode", fetchThroughTunnel("/mode"))

        send("ru.dratelin.vpn.FORCE_HEAL")
        waitFor { "Пул сокетов сброшен" in DrateLinVpnService.telemetry.value.statusLog }

        // The exit IP endpoint's answer is parsed by VlessConfigBuilder, whose hidden keys never match.
        send("ru.dratelin.vpn.REFRESH_IP")
        waitFor { "Внешний IP не определён" in DrateLinVpnService.telemetry.value.statusLog }

        send("ru.dratelin.vpn.TOGGLE_HOTSPOT") { putExtra("enable", true) }
        waitFor { DrateLinVpnService.telemetry.value.hotspotState.isRunning }
        send("ru.dratelin.vpn.TOGGLE_ROOT_NAT") { putExtra("enable", true) }
        // The Robolectric host offers no su, so root NAT reports itself unavailable.
        waitFor { DrateLinVpnService.telemetry.value.hotspotState.rootStatusMessage.startsWith("Root недоступен") }
        send("ru.dratelin.vpn.TOGGLE_HOTSPOT") { putExtra("enable", false) }
        // Turning the hotspot off frees the PAC port 10810.
        waitFor { !DrateLinVpnService.telemetry.value.hotspotState.isRunning && portFree(10810) }

        // Exclusions are read from the repository, so they are set before the command; the service
        // must be running again afterwards.
        repo.setExcludedApps(setOf("com.example.bank"))
        send("ru.dratelin.vpn.UPDATE_EXCLUSIONS")
        waitFor { VpnDiagnostics.readTail(app).contains("event=UPDATE_EXCLUSIONS") && DrateLinVpnService.isRunning() }

        // After a second profile on the same relay is selected, the reconnect command must switch
        // the active profile name.
        val second = repo.importAndSelectUriImmediate(TestSupport.vless(relay.port, "Second"))!!
        send("ru.dratelin.vpn.RECONNECT_PROFILE")
        waitFor { DrateLinVpnService.isRunning() && DrateLinVpnService.telemetry.value.activeProfileName == second.name }
        assertEquals("hello through /again", fetchThroughTunnel("/again"))
    }

    @Test
    fun bootReceiverRestartsWhenVpnWasOn() {
        repo.importAndSelectUriImmediate(TestSupport.vless(relay.port, "Boot"))
        repo.setDesiredVpnEnabled(true)
        // With a selected profile and the desired flag set, boot completion must start the service
        // with START_VPN.
        VpnAutoRestartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals("ru.dratelin.vpn.START_VPN", started.action)
        assertEquals(DrateLinVpnService::class.java.name, started.component!!.className)
    }

    @Test
    fun tileClickStartsVpnAndShowsState() {
        repo.importAndSelectUriImmediate(TestSupport.vless(relay.port, "Tile"))
        val tile = Robolectric.buildService(VpnQuickSettingsTileService::class.java).create().get()
        // A click records the wish to run and requests the start, which the shadow application
        // only records, so no service instance runs.
        tile.onClick()
        assertTrue(repo.desiredVpnEnabled.value)
        assertEquals("ru.dratelin.vpn.START_VPN", shadowOf(app).nextStartedService.action)

        tile.onStartListening()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // No VPN runs, so once the main-looper work has run the tile shows inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}

/** Without the host's TUN (Robolectric has no VPN system service), the start ends refused. */
@RunWith(RobolectricTestRunner::class)
class DrateLinVpnServiceRefusedTunTest {
    @Test
    fun refusedTunEndsDisconnectedWithReasonAndFreesBridgePort() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        TestSupport.resetRepository()
        CloudSyncRepository.getInstance(app).importAndSelectUriImmediate(TestSupport.vless(TestSupport.closedPort(), "NoTun"))
        val service = Robolectric.buildService(DrateLinVpnService::class.java).create().get()
        // Without ShadowTunBuilder, establish gives no TUN, so the refusal message is expected.
        service.onStartCommand(Intent("ru.dratelin.vpn.START_VPN"), 0, 1)
        val end = System.currentTimeMillis() + 10_000
        // The closed bridge listener lets its port go once its accept thread wakes.
        val bridgePortFree = { runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(DrateLinVpnService.LOCAL_BRIDGE_PORT)) }.close() }.isSuccess }
        // Both the refusal text and a free bridge port are required before the final checks.
        while ("TUN отклонён системой" !in DrateLinVpnService.telemetry.value.statusLog || !bridgePortFree()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
        assertFalse(DrateLinVpnService.isRunning())
        assertEquals(VpnConnectionStage.DISCONNECTED, DrateLinVpnService.telemetry.value.stage)
    }
}
