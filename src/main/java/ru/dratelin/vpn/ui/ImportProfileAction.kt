/*
 * Suspending action that imports a subscription URL into a named group through the repository,
 * then clears the importing flag and shows the repository's message in a short toast.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.dratelin.vpn.core.CloudSyncRepository

internal class ImportProfileAction(
    private val cloudRepo: CloudSyncRepository,
    private val subUrl: String,
    private val groupName: String,
    private val context: Context,
    private val isImportingProfile: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Unlike the clipboard import, this passes a group name and never reconnects.
        val result = cloudRepo.importFromInputOrUrl(subUrl, groupName)
        isImportingProfile.value = false
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
