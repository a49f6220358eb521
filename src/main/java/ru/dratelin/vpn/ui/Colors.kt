package ru.dratelin.vpn.ui

import androidx.compose.ui.graphics.Color

// Dark theme of the dashboard: accents tell channels (Wi-Fi blue, LTE purple) and states apart.
val EmeraldAccent = Color(0xFF10B981)
val BlueWifi = Color(0xFF3B82F6)
val PurpleLte = Color(0xFFA855F7)
val BgDark = Color(0xFF0D1320)
val CardDark = Color(0xFF151C2C)
val CardElevated = Color(0xFF1E2738)
val CardBorder = Color(0xFF2A3448)
val TextPrimary = Color(0xFFE6EAF2)
val TextMuted = Color(0xFF8A94A8)
val RedDanger = Color(0xFFEF4444)
val AmberWarn = Color(0xFFF59E0B)
