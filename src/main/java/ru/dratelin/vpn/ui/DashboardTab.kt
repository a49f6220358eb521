/*
 * Defines three dashboard tabs, each pairing a Russian label with a rounded Material icon.
 */
package ru.dratelin.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and its position in entries.
 */
internal enum class DashboardTab(val label: String, val icon: ImageVector) {
    HOME("VPN", Icons.Rounded.Shield),
    SERVERS("Серверы", Icons.Rounded.Dns),
    SETTINGS("Настройки", Icons.Rounded.Tune),
}
