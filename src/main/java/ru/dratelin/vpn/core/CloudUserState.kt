/*
 * Holds cloud sign-in and sync state; the defaults describe an unauthenticated user with empty
 * strings and zero sync time.
 */
package ru.dratelin.vpn.core

data class CloudUserState(
    val isAuthenticated: Boolean = false,
    val token: String = "",
    val userId: String = "",
    val email: String = "",
    val displayName: String = "",
    val lastSyncTimeMs: Long = 0L,
    val syncStatusText: String = "Локальный профиль активен",
)
