/*
 * Holds one immutable picture of the VPN's telemetry: connection stage, relay and exit labels,
 * ping, speeds, byte totals, radio channels, hotspot state and a status log. Every field has a
 * default, so a no-argument instance describes a disconnected state with no server chosen.
 */
package ru.dratelin.vpn.core

/**
 * As a data class, an updated snapshot is made with copy, which keeps the other fields. A ping of
 * -1 marks no measurement yet, and the speed history starts as 40 zero samples.
 */
data class VpnTelemetrySnapshot(
    val stage: VpnConnectionStage = VpnConnectionStage.DISCONNECTED,
    val activeProfileName: String = "",
    val entryRelayLabel: String = "Сервер не выбран",
    val exitNodeLabel: String = "Не подключено (IP появится после старта VPN)",
    /** Публичный IP exit-точки; пусто — ещё не определён. */
    val exitIpOnly: String = "",
    val exitLocationLabel: String = "",
    val l7PingMs: Int = -1,
    val downSpeedMbps: Double = 0.0,
    val upSpeedMbps: Double = 0.0,
    val totalRxBytes: Long = 0L,
    val totalTxBytes: Long = 0L,
    val speedHistoryMbps: List<Float> = List(40) { 0f },
    val uptimeSeconds: Long = 0L,
    val handoverCount: Int = 0,
    val autoHealCount: Int = 0,
    val wifiChannel: RadioChannelMetrics = RadioChannelMetrics(RadioChannelType.WIFI),
    val cellularChannel: RadioChannelMetrics = RadioChannelMetrics(RadioChannelType.CELLULAR),
    val hotspotState: HotspotShareState = HotspotShareState(),
    val usingRelayFallback: Boolean = false,
    val usingPort80Bypass: Boolean = false,
    val activeTransportLabel: String = "",
    val quarantinedChannel: String = "",
    val statusLog: List<String> = listOf("Готов к запуску VLESS VPN")
)
