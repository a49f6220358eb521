/*
 * Wraps one profile and a callback into a no-argument click handler that passes on only the
 * profile's id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

internal class ConnectProfileClick(
    private val onConnectProfile: (String) -> Unit,
    private val profile: VlessProfile
) : () -> Unit {
    override fun invoke() {
        onConnectProfile(profile.id)
    }
}
