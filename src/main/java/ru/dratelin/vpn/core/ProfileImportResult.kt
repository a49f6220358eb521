/*
 * Import outcome: number of profiles added, an optional first profile, and a message.
 */
package ru.dratelin.vpn.core

data class ProfileImportResult(
    val addedCount: Int,
    val firstProfile: VlessProfile?,
    val message: String
)
