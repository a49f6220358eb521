/*
 * Invoked as a suspend function, it loads the log tail off the caller's thread, then passes a
 * title and the text to the copy callback.
 */
package ru.dratelin.vpn.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dratelin.vpn.core.VpnDiagnostics

/** Читает хвост журнала [VpnDiagnostics.readTail] на Dispatchers.IO и передаёт его в onCopyText. */
internal class SettingsTabCopyLog(
    private val onCopyText: (String, String) -> Unit,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val txt = withContext(Dispatchers.IO) {
            // A blank or whitespace-only tail is replaced by a placeholder message, so the copied
            // text is never blank.
            VpnDiagnostics.readTail(context).ifBlank { "Журнал жизненного цикла пока пуст" }
        }
        onCopyText("Журнал VPN", txt)
    }
}
