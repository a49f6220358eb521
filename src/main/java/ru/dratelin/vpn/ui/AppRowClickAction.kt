/*
 * Toggles one app's package name in the shared selection when its row is clicked: it removes the
 * name if the captured isChecked was true, and adds it otherwise.
 */
package ru.dratelin.vpn.ui

import androidx.compose.runtime.MutableState

internal class AppRowClickAction(
    private val isChecked: Boolean,
    private val app: InstalledAppInfo,
    private val selectedPackages: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPackages.value = if (isChecked) {
            selectedPackages.value - app.packageName
        } else {
            selectedPackages.value + app.packageName
        }
    }
}
