/*
 * Suspending action that asks the repository to ping one group's profiles, then toasts how many
 * responded out of the total.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.widget.Toast
import ru.dratelin.vpn.core.CloudSyncRepository

internal class PingGroupProfilesAction(
    private val cloudRepo: CloudSyncRepository,
    private val groupName: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        val summary = cloudRepo.pingAllProfiles(groupName, true)
        // A cancelled run shows no toast at all.
        if (summary.cancelled) {
            return
        }
        // With 4 of 10 alive, the toast reads "<group>: доступно 4 из 10".
        Toast.makeText(
            context,
            "$groupName: доступно ${summary.aliveCount} из ${summary.totalCount}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
