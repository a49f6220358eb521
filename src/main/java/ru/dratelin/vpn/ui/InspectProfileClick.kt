/*
 * Binds a profile to an inspect callback as a no-argument click handler that passes the whole
 * profile.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

internal class InspectProfileClick(
    private val onInspectProfile: (VlessProfile) -> Unit,
    private val profile: VlessProfile
) : () -> Unit {
    override fun invoke() {
        onInspectProfile(profile)
    }
}
