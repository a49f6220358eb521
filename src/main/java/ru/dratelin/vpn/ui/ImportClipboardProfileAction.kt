/*
 * Suspending action that imports profiles from clipboard text through the repository. It then
 * clears the importing flag, shows the result message and reconnects if profiles were added while
 * connected or busy.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.dratelin.vpn.core.CloudSyncRepository

internal class ImportClipboardProfileAction(
    private val cloudRepo: CloudSyncRepository,
    private val clip: String,
    private val context: Context,
    private val isConnectedOrBusy: Boolean,
    private val onReconnectActiveProfile: () -> Unit,
    private val isImportingProfile: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val result = cloudRepo.importFromInputOrUrl(clip)
        // The flag is cleared only after the import returns, so it stays true for the whole
        // suspension.
        isImportingProfile.value = false
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        // isConnectedOrBusy is the value captured when the action was built. For example,
        // addedCount 3 while connected triggers a reconnect, and addedCount 0 never does.
        if (result.addedCount > 0 && isConnectedOrBusy) {
            onReconnectActiveProfile()
        }
    }
}
