/*
 * Imports profiles from pasted text or a URL, clears the busy flag and shows the result message in
 * a toast. If any profiles were added, it clears the input, closes the dialog and reconnects when
 * a connection is active or busy.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.dratelin.vpn.core.CloudSyncRepository

internal suspend fun importProfileFromInput(
    cloudRepo: CloudSyncRepository,
    raw: String,
    context: Context,
    isConnectedOrBusy: Boolean,
    onReconnectActiveProfile: () -> Unit,
    isImportingProfile: MutableState<Boolean>,
    customUriInput: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
) {
    val result = cloudRepo.importFromInputOrUrl(raw)
    // The flag is cleared even when nothing was added, but it stays set if the import call throws.
    isImportingProfile.value = false
    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    if (result.addedCount > 0) {
        customUriInput.value = ""
        showImportDialog.value = false
        if (isConnectedOrBusy) {
            onReconnectActiveProfile()
        }
    }
}
