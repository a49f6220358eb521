/*
 * Models one VLESS server profile: connection and transport settings, grouping and subscription
 * data, and the last ping, with liveness flags and country details derived from them.
 */
package ru.dratelin.vpn.core

import java.util.UUID
import kotlin.LazyThreadSafetyMode

/**
 * Omitting id yields a new random UUID each time; copy() keeps id and updatedAt unless they are
 * passed in.
 */
data class VlessProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val rawUri: String,
    val uuid: String,
    val address: String,
    val port: Int = 443,
    val encryption: String = "none",
    val security: String = "tls",
    val sni: String = "",
    val fingerprint: String = "chrome",
    val alpn: List<String> = emptyList(),
    val transportType: String = "xhttp",
    val host: String = "",
    val path: String = "/",
    val mode: String = "auto",
    val flow: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val spiderX: String = "",
    val mldsa65Verify: String = "",
    val allowInsecure: Boolean = false,
    val extraJson: String = "",
    val group: String = "Custom",
    val subscriptionUrl: String = "",
    val isDefault: Boolean = false,
    val pingMs: Int = -1,
    val lastPingAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Only a positive ping counts, so the default -1, zero and the timeout value -2 all read as
     * not alive.
     */
    val isAlive: Boolean
        get() = pingMs > 0

    // A ping value of -2 marks a timed-out probe.
    val isTimeout: Boolean
        get() = pingMs == -2

    /**
     * Looked up once per instance on first read, without locking; because it is declared outside
     * the constructor, it is left out of equals, hashCode and copy.
     */
    val countryPattern by lazy(LazyThreadSafetyMode.NONE) {
        VlessConfigBuilder.detectCountryPattern(name, address, sni)
    }

    val countryTag: String get() = countryPattern?.displayChip.orEmpty()
    val countryCode: String get() = countryPattern?.code.orEmpty()
    val countryFlag: String get() = countryPattern?.flagEmoji.orEmpty()
}
