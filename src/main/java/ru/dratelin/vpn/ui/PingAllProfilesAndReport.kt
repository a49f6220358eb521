/*
 * Starts a ping sweep of every profile, restarting any running one. Unless the sweep was
 * cancelled, a toast shows how many profiles were reachable out of the total.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import android.widget.Toast

import ru.dratelin.vpn.core.CloudSyncRepository

internal suspend fun pingAllProfilesAndReport(cloudRepo: CloudSyncRepository, context: Context) {
    val summary = cloudRepo.pingAllProfiles(forceRestart = true)
    if (!summary.cancelled) {
        Toast.makeText(context, "Доступно: ${summary.aliveCount} из ${summary.totalCount}", Toast.LENGTH_SHORT).show()
    }
}
