/*
 * Renders one row of a lazy server list. It takes the profile at `index` and passes
 * `ServerProfileRow` that profile, whether it is selected, whether it is a favourite, and
 * callbacks already bound to it.
 */
package ru.dratelin.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.dratelin.vpn.core.VlessProfile
import ru.dratelin.vpn.core.VpnConnectionStage

/** Строка списка серверов: профиль по индексу и действия над ним. */
@Composable
fun LazyItemScope.ServersTabItem(
    items: List<VlessProfile>,
    selectedId: String?,
    favoriteIds: Set<String>,
    telemetryStage: VpnConnectionStage,
    onSelectProfile: (VlessProfile) -> Unit,
    onConnectProfile: (VlessProfile) -> Unit,
    onToggleFavorite: (VlessProfile) -> Unit,
    onInspectProfile: (VlessProfile) -> Unit,
    onCopyUri: (VlessProfile) -> Unit,
    onDeleteProfile: (VlessProfile) -> Unit,
    index: Int,
) {
    // `index` must lie within `items`, otherwise this lookup throws `IndexOutOfBoundsException`.
    val profile = items[index]
    // Selection and favourite status are both matched by profile id, so a null `selectedId` marks
    // no row as selected.
    ServerProfileRow(
        profile,
        profile.id == selectedId,
        profile.id in favoriteIds,
        telemetryStage,
        { onSelectProfile(profile) },
        { onConnectProfile(profile) },
        { onToggleFavorite(profile) },
        { onInspectProfile(profile) },
        { onCopyUri(profile) },
        { onDeleteProfile(profile) },
    )
}
