/*
 * Makes one app's package membership in the shared selection match the switch's new value;
 * repeating the same value leaves the set as it is.
 */
package ru.dratelin.vpn.ui

import androidx.compose.runtime.MutableState

internal class AppSwitchAction(
    private val app: InstalledAppInfo,
    private val selectedPackages: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedPackages.value = if (checked) {
            selectedPackages.value + app.packageName
        } else {
            selectedPackages.value - app.packageName
        }
    }
}
