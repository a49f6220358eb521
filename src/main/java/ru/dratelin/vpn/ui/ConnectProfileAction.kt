/*
 * Binds one profile to a connect callback, so invoking it passes only that profile's id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class ConnectProfileAction(
    private val onConnectProfile: (String) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onConnectProfile(profile.id)
    }
}
