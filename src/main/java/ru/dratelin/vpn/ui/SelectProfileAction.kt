/*
 * Binds one profile to a select callback, so invoking it passes only that profile's id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class SelectProfileAction(
    private val onSelectProfile: (String) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onSelectProfile(profile.id)
    }
}
