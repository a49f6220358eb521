/*
 * Keeps one process-wide lifecycle log under the app's files directory, created on first use, and
 * forwards record and tail-read calls to it.
 */
package ru.dratelin.vpn.core

import android.content.Context
import java.io.File

object VpnDiagnostics {
    @Volatile
    private var instance: VpnLifecycleLog? = null

    /**
     * Double-checked locking: the volatile read skips the lock once set, and the recheck inside
     * synchronized stops two threads creating separate logs.
     */
    fun logger(context: Context): VpnLifecycleLog =
        instance ?: synchronized(this) {
            instance ?: VpnLifecycleLog(File(context.applicationContext.filesDir, "vpn-lifecycle")).also {
                instance = it
            }
        }

    fun record(
        context: Context,
        event: String,
        generation: Long?,
        elapsedMs: Long,
        detail: String? = null,
    ) {
        logger(context).record(event, generation, elapsedMs, detail)
    }

    fun readTail(context: Context, maxChars: Int = 20_000): String =
        logger(context).readTail(maxChars)
}
