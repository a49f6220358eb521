package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.CloudSyncRepository

/**
 * Pings every profile, with its progress shown as for any sweep, unless a sweep is already running:
 * that one goes on and is not restarted. The returned summary is ignored.
 */
internal suspend fun pingAllProfilesSilently(cloudRepo: CloudSyncRepository) {
    cloudRepo.pingAllProfiles(forceRestart = false)
}
