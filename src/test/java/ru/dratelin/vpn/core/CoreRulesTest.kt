/*
 * Checks plain rules that run without Android, plus a Robolectric class for the parts that need
 * Android's connectivity. The recovery test steers VpnRecoveryPolicy with a hand-moved clock:
 * attemptDue jumps the clock to the policy's next deadline and claims the due action, so each step
 * of the escalation can be seen in order. The gate test hands out session tokens and shows that
 * only the newest session, and the network it claimed, are accepted. The bridge and
 * network-manager tests replace socket dialing and system callbacks with test hooks and shadow
 * ConnectivityManager state.
 */
package ru.dratelin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The rules the VPN jobs rest on: recovery escalation, network callback sessions, the lifecycle log. */
class CoreRulesTest {
    /**
     * A mutable clock that the policy reads through the lambda; tests move it instead of sleeping.
     */
    private var now = 1_000L
    /**
     * Backoff starts at 1 s and may not exceed 4 s.
     */
    private val policy = VpnRecoveryPolicy({ now }, initialBackoffMs = 1_000, maxBackoffMs = 4_000)

    private fun attemptDue(session: Long): VpnRecoveryPolicy.Attempt {
        // With no pending deadline the clock stays put; otherwise it jumps exactly to the deadline
        // so the attempt is due, and the !! fails the test if nothing is due even then.
        now = policy.snapshot().nextDeadlineMs ?: now
        return policy.markActionAttempted(session)!!
    }

    @Test
    fun recoveryEscalatesWithCappedBackoffAndSuccessResets() {
        val session = policy.start().sessionId
        val initial = attemptDue(session)
        assertEquals(VpnRecoveryPolicy.Action.INITIAL_START, initial.action)
        // A failed start retries itself after the backoff; nothing runs before its deadline.
        policy.markActionResult(initial, succeeded = false)
        // The clock has not reached the retry deadline, so no attempt is handed out.
        assertNull(policy.markActionAttempted(session))
        policy.markActionResult(attemptDue(session), succeeded = true)
        // Four rounds of an L7 failure followed by a successful action show the escalation ladder,
        // and that after FULL_REBUILD it wraps back to SOFT_RESET.
        val order = (1..4).map {
            policy.onL7Failure(session)
            attemptDue(session).also { policy.markActionResult(it, succeeded = true) }.action
        }
        assertEquals(
            listOf(VpnRecoveryPolicy.Action.SOFT_RESET, VpnRecoveryPolicy.Action.CORE_RESTART, VpnRecoveryPolicy.Action.FULL_REBUILD, VpnRecoveryPolicy.Action.SOFT_RESET),
            order,
        )
        // After four failures the backoff sits at the 4 s cap.
        assertEquals(4_000, policy.snapshot().backoffMs)
        policy.onL7Success(session)
        assertEquals(VpnRecoveryPolicy.State.CONNECTED, policy.snapshot().state)
        // An L7 success both sets CONNECTED and clears the backoff to 0.
        assertEquals(0, policy.snapshot().backoffMs)
        // A stopped session ignores late failures from the old one.
        policy.stop()
        policy.onL7Failure(session)
        assertEquals(VpnRecoveryPolicy.State.STOPPED, policy.snapshot().state)
    }

    @Test
    fun networkCallbacksFromOldSessionsAreIgnored() {
        // Strings serve as the network handles here.
        val gate = NetworkCallbackGate<String>()
        val old = gate.startNewSession()
        assertTrue(gate.onAvailable(RadioChannelType.WIFI, "wlan-a", old))
        val current = gate.startNewSession()
        // The first session's token goes stale once a second session starts.
        assertFalse(gate.onAvailable(RadioChannelType.WIFI, "wlan-a", old))
        assertTrue(gate.onAvailable(RadioChannelType.WIFI, "wlan-b", current))
        // The current session owns wlan-b on WIFI, so a loss reported for wlan-a is ignored.
        assertFalse(gate.onLost(RadioChannelType.WIFI, "wlan-a", current))
        assertTrue(gate.owns(RadioChannelType.WIFI, "wlan-b", current))
        gate.invalidate()
        // invalidate ends the current session without starting a new one.
        assertFalse(gate.isCurrent(current))
    }

    @Test
    fun lifecycleLogRedactsSecretsAndRotates() {
        val dir = Files.createTempDirectory("lifecycle").toFile()
        // A fixed epoch clock makes the timestamp predictable, and 300 bytes is small enough that
        // a few records force rotation.
        val log = VpnLifecycleLog(dir, Clock.fixed(Instant.EPOCH, ZoneOffset.UTC), maxBytes = 300)
        log.record("vpn start!", 3, 42, "vless://secret@host:443 token=abc\nnext")
        val line = log.readTail()
        // Traced: the event name is uppercased with the space and the exclamation mark each turned
        // into an underscore, the vless link and the token value are masked, and the newline in
        // the detail becomes a space.
        assertTrue(line.startsWith("1970-01-01T00:00:00Z event=VPN_START_ generation=3 elapsedMs=42 detail=[VLESS_REDACTED] token=[REDACTED] next"))
        // Five records with 80-character details exceed 300 bytes, so the file rotates to .1 and
        // the first line no longer shows in the tail.
        repeat(5) { log.record("tick", detail = "x".repeat(80)) }
        assertTrue(dir.resolve("vpn-lifecycle.log.1").isFile)
        assertFalse(log.readTail().contains("VPN_START_"))
    }

    @Test
    fun streamModeAndExitLocationFallbacks() {
        assertEquals(StreamMode.MAX, StreamMode.fromName("max"))
        // Matching ignores case, and null falls back to TURBO.
        assertEquals(StreamMode.TURBO, StreamMode.fromName(null))
        // Country code and ISP are joined with a bullet; without them a fixed tunnel label is
        // returned.
        assertEquals("DE • X", ExitIpInfo("1.2.3.4", countryCode = "DE", isp = "X").formatLocation())
        assertEquals("Активный VPN-туннель", ExitIpInfo("1.2.3.4").formatLocation())
    }
}

/** The bridge needs Android's clock and the network manager its connectivity, so these rules run under Robolectric. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class DualPathBridgeRulesTest {
    @Test
    fun bridgeFailuresAreReportedButCancellationIsNot() {
        val events = mutableListOf<String>()
        val bridge = DualPathBridge(onSmartEvent = { events += it })
        // The handler reports through the bridge's onSmartEvent callback, using the exception's
        // simple class name.
        val handler = DualPathBridgeExceptionHandler(kotlinx.coroutines.CoroutineExceptionHandler.Key, bridge)
        handler.handleException(kotlin.coroutines.EmptyCoroutineContext, IllegalStateException("boom"))
        handler.handleException(kotlin.coroutines.EmptyCoroutineContext, kotlinx.coroutines.CancellationException("stop"))
        // Only the IllegalStateException produces an event; the cancellation is dropped.
        assertEquals(listOf("DualPathBridge: IllegalStateException"), events)
    }

    @Test
    fun linkChangeDuringWarmDialsLetsThePoolRefill() {
        val bridge = DualPathBridge()
        val oldDials = CountDownLatch(1)
        val linkChanged = AtomicBoolean(false)
        // Only WIFI counts as ready, so warming happens on that channel alone.
        bridge.channelReadyForTest = { it == RadioChannelType.WIFI }
        // Dials started before the link change block on the latch; later ones return at once with
        // an unconnected socket.
        bridge.socketOpenerForTest = { _, _ ->
            if (!linkChanged.get()) oldDials.await()
            Socket()
        }
        bridge.startPoolOnlyForTest()
        // The pool starts two warm dials for WIFI, both stuck on the latch.
        assertEquals(2, bridge.warmInFlightCountForTest(RadioChannelType.WIFI))
        // The dials in flight belong to the old link; their slots go with them and the pool refills.
        linkChanged.set(true)
        bridge.onChannelLinkPropertiesChanged(RadioChannelType.WIFI)
        val end = System.currentTimeMillis() + 5_000
        // Refilling to two while the old dials are still blocked shows that their slots were
        // released on the link change.
        while (bridge.preWarmedCountForTest(RadioChannelType.WIFI) < 2) {
            check(System.currentTimeMillis() < end) { "pool never refilled" }
            Thread.sleep(20)
        }
        // Releases the old dials so their threads can finish before stop.
        oldDials.countDown()
        bridge.stop()
    }

    @Test
    fun linkPropertiesCallbackKeepsTheBandwidthFromCapabilities() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(101)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(80_000)
        // Removes Robolectric's default networks, so the manager sees only this Wi-Fi network.
        shadowOf(cm).clearAllNetworks()
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(cm).addNetwork(wifi, info)
        shadowOf(cm).setNetworkCapabilities(wifi, caps)
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })
        val manager = MultiNetworkManager(app)
        manager.start("", 443)
        assertEquals(80_000, manager.wifiMetrics.value.estimatedLinkKbps)
        val moved = LinkProperties().apply { interfaceName = "wlan1" }
        // Calls every registered callback directly, as the system would on an interface change.
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(wifi, moved) }
        assertEquals("wlan1", manager.wifiMetrics.value.interfaceName)
        // The new LinkProperties carry no bandwidth, so the value taken from the capabilities must
        // survive the update.
        assertEquals(80_000, manager.wifiMetrics.value.estimatedLinkKbps)
        manager.stop()
    }
}
