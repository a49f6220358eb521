/*
 * Suspending action that just delegates a cloud sync to the repository.
 */
package ru.dratelin.vpn.ui

import ru.dratelin.vpn.core.CloudSyncRepository

internal class SyncWithCloudAction(
    private val cloudRepo: CloudSyncRepository
) {
    suspend operator fun invoke() {
        cloudRepo.syncWithCloud()
    }
}
