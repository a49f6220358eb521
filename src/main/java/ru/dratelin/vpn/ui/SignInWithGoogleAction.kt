/*
 * Suspending action that reads the email and name held in Compose state and passes them to the
 * repository's Google sign-in.
 */
package ru.dratelin.vpn.ui

import androidx.compose.runtime.MutableState
import ru.dratelin.vpn.core.CloudSyncRepository

internal class SignInWithGoogleAction(
    private val cloudRepo: CloudSyncRepository,
    private val googleEmailInput: MutableState<String>,
    private val googleNameInput: MutableState<String>
) {
    suspend operator fun invoke() {
        // The values are read when the action runs, not when it is built, so edits made after
        // construction are used.
        val email = googleEmailInput.value
        val name = googleNameInput.value
        cloudRepo.signInWithGoogleAccount(email, name)
    }
}
