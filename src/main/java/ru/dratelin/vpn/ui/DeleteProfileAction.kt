/*
 * Binds one profile to a delete callback, and invoking it passes the whole profile rather than its
 * id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class DeleteProfileAction(
    private val onDeleteProfile: (VlessProfile) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onDeleteProfile(profile)
    }
}
