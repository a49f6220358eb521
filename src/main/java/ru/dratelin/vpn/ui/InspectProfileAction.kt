/*
 * Binds one profile to an inspect callback, and invoking it passes the whole profile object.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class InspectProfileAction(
    private val onInspectProfile: (VlessProfile) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onInspectProfile(profile)
    }
}
