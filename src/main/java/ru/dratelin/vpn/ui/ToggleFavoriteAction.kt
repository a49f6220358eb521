/*
 * Binds one profile to a favorite-toggle callback, so invoking it passes only that profile's id.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.VlessProfile

private class ToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val profile: VlessProfile,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(profile.id)
    }
}
