/*
 * Progress snapshot of a ping run, optionally scoped to one target group.
 */
package ru.dratelin.vpn.core

data class PingProgressState(
    val isPinging: Boolean = false,
    val completed: Int = 0,
    val total: Int = 0,
    val alive: Int = 0,
    val targetGroup: String? = null
)
