/*
 * Final ping run result: alive versus total count, plus a cancellation flag.
 */
package ru.dratelin.vpn.core

data class PingSummary(
    val aliveCount: Int,
    val totalCount: Int,
    val cancelled: Boolean = false
)
