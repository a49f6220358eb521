/*
 * Binds a profile to a favorite-toggle callback as a no-argument click handler that passes only
 * the profile id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

internal class FavoriteProfileClick(
    private val onToggleFavorite: (String) -> Unit,
    private val profile: VlessProfile
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(profile.id)
    }
}
