/*
 * Carries an installed app's package name, label and user-app flag.
 */
package ru.dratelin.vpn.ui

internal data class InstalledAppInfo(
    val packageName: String,
    val label: String,
    val isUserApp: Boolean,
)
