/*
 * Names the two radio channel kinds, each with a label for display.
 */
package ru.dratelin.vpn.core

enum class RadioChannelType(val label: String) {
    WIFI("Wi-Fi"),
    CELLULAR("LTE / 5G"),
}
