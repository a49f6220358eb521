/*
 * Announces a deleted profile in a snackbar with an undo action. If the user taps undo, it
 * restores the profile together with its earlier selected and favorite flags.
 */
package ru.dratelin.vpn.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import ru.dratelin.vpn.core.CloudSyncRepository
import ru.dratelin.vpn.core.VlessProfile

internal class UndoProfileDeleteAction(
    private val snackbarHostState: SnackbarHostState,
    private val profile: VlessProfile,
    private val cloudRepo: CloudSyncRepository,
    private val wasSelected: Boolean,
    private val wasFavorite: Boolean
) {
    suspend operator fun invoke() {
        // Dismissing the current snackbar first means back-to-back deletes show the newest message
        // at once instead of queueing behind the old one.
        snackbarHostState.currentSnackbarData?.dismiss()
        val result = snackbarHostState.showSnackbar(
            message = "Удалён: ${profile.name}",
            actionLabel = "Отменить",
            duration = SnackbarDuration.Short
        )
        // showSnackbar suspends until the snackbar closes. Only ActionPerformed restores the
        // profile, and a timeout or swipe leaves the deletion in place.
        if (result == SnackbarResult.ActionPerformed) {
            cloudRepo.restoreProfile(profile, wasSelected, wasFavorite)
        }
    }
}
