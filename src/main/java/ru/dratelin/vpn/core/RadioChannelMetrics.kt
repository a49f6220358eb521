package ru.dratelin.vpn.core

/** Метрики радиоканала. */
data class RadioChannelMetrics(
    val type: RadioChannelType,
    val interfaceName: String = "-",
    val localIp: String = "Нет сети",
    val isAvailable: Boolean = false,
    val rttMs: Int = -1,
    val jitterMs: Int = 0,
    val lossPercent: Int = 0,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val activeSockets: Int = 0,
    val preWarmedSockets: Int = 0,
    val weightPercent: Int = 0,
    val speedMbps: Double = 0.0,
    val peakSpeedMbps: Double = 0.0,
    val estimatedLinkKbps: Int = 15_000,
)
