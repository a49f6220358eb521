/*
 * Binds a profile to a copy callback, giving a no-argument click handler that passes the whole
 * profile.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

internal class CopyUriClick(
    private val onCopyUri: (VlessProfile) -> Unit,
    private val profile: VlessProfile
) : () -> Unit {
    override fun invoke() {
        onCopyUri(profile)
    }
}
