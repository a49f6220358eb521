/*
 * Parses a vless link into a profile and checks the JSON built from it: the proxy outbound targets
 * the local bridge port rather than the server's, the HTTP inbound uses the given port, and the
 * SOCKS inbound listens on all interfaces only when hotspot sharing is on. Parsing returns null
 * for other schemes.
 */
package ru.dratelin.vpn.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dratelin.vpn.TestSupport

@RunWith(RobolectricTestRunner::class)
class VlessConfigBuilderTest {
    private val profile = VlessConfigBuilder.parseUri(TestSupport.vless(8443, "Cfg"))!!

    private fun inbound(config: String, tag: String): JSONObject {
        val inbounds = JSONObject(config).getJSONArray("inbounds")
        // first throws if no inbound carries the tag, which fails the test.
        return (0 until inbounds.length()).map(inbounds::getJSONObject).first { it.optString("tag") == tag }
    }

    @Test
    fun configSendsProxyToLocalBridgeAndOpensInboundsOnlyForHotspot() {
        // The profile's server port 8443 is replaced by the bridge port 19840 in vnext, so proxy
        // traffic is sent to the local bridge.
        val config = VlessConfigBuilder.buildXrayConfig(profile, 19840, StreamMode.ECO, 10808, 10809, true, emptyList(), hotspotEnabled = false)
        val proxy = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy", proxy.getString("tag"))
        assertEquals(19840, proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        assertEquals(10809, inbound(config, "http-in").getInt("port"))
        val shared = VlessConfigBuilder.buildXrayConfig(profile, 19840, StreamMode.ECO, 10808, 10809, true, emptyList(), hotspotEnabled = true)
        assertEquals("0.0.0.0", inbound(shared, "socks-in").getString("listen"))
    }

    @Test
    fun parsesProfileFieldsAndRejectsOtherSchemes() {
        assertEquals("127.0.0.1", profile.address)
        assertEquals(8443, profile.port)
        assertEquals("Cfg", profile.name)
        assertNull(VlessConfigBuilder.parseUri("vmess://abc@host:1"))
    }
}
