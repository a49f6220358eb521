/*
 * Binds a profile to a select callback as a no-argument click handler that passes only the profile
 * id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

internal class SelectProfileClick(
    private val onSelectProfile: (String) -> Unit,
    private val profile: VlessProfile
) : () -> Unit {
    override fun invoke() {
        onSelectProfile(profile.id)
    }
}
