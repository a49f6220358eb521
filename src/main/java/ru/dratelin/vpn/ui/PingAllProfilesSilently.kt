package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.CloudSyncRepository

/**
 * Pings every profile with no progress display and ignores the returned summary.
 */
internal suspend fun pingAllProfilesSilently(cloudRepo: CloudSyncRepository) {
    cloudRepo.pingAllProfiles(forceRestart = false)
}
