/*
 * Renders the profile at one list index as a ServerProfileRow, sets its selected and favorite
 * flags, and wraps each callback so it passes that profile or its id.
 */
package ru.dratelin.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.dratelin.vpn.core.VlessProfile
import ru.dratelin.vpn.core.VpnConnectionStage

@Composable
private fun LazyItemScope.ServersTabItemContent(
    index: Int,
    items: List<VlessProfile>,
    selectedId: String?,
    favoriteIds: Set<String>,
    telemetryStage: VpnConnectionStage,
    onSelectProfile: (String) -> Unit,
    onConnectProfile: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onInspectProfile: (VlessProfile) -> Unit,
    onCopyUri: (VlessProfile) -> Unit,
    onDeleteProfile: (VlessProfile) -> Unit,
) {
    // Throws if index is outside items, so the index must come from this same list.
    val profile = items[index]
    // A null selectedId equals no profile id, so then no row shows as selected.
    ServerProfileRow(
        profile = profile,
        isSelected = profile.id == selectedId,
        isFavorite = profile.id in favoriteIds,
        telemetryStage = telemetryStage,
        onSelect = { onSelectProfile(profile.id) },
        onConnect = { onConnectProfile(profile.id) },
        onToggleFavorite = { onToggleFavorite(profile.id) },
        onInspect = { onInspectProfile(profile) },
        onCopyUri = { onCopyUri(profile) },
        onDelete = { onDeleteProfile(profile) },
    )
}
