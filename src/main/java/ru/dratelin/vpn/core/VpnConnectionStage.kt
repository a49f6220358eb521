/*
 * Lists the VPN connection states, each with its Russian on-screen status label.
 */
package ru.dratelin.vpn.core

enum class VpnConnectionStage(val label: String) {
    DISCONNECTED("ОТКЛЮЧЕНО"),
    CONNECTING("ПОДКЛЮЧЕНИЕ..."),
    CONNECTED("ЗАЩИЩЕНО • DUAL-PATH АКТИВЕН"),
    RECOVERING("АВТОВОССТАНОВЛЕНИЕ ТУННЕЛЯ...")
}
