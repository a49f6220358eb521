/*
 * Binds one profile to a copy callback, and invoking it hands over the whole profile.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class CopyUriAction(
    private val onCopyUri: (VlessProfile) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onCopyUri(profile)
    }
}
