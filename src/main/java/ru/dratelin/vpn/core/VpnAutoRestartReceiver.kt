/*
 * Restarts the VPN service after device boot or an app update, but only when the synced preference
 * wants the VPN on, the service is not already running, and VPN consent has already been granted.
 */
package ru.dratelin.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

class VpnAutoRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val desired = CloudSyncRepository.getInstance(context).desiredVpnEnabled.value
        // A non-null prepare() result means VPN consent is still needed, so nothing is started.
        if (!desired || DrateLinVpnService.isRunning() || VpnService.prepare(context) != null) return

        val launch = Intent(context, DrateLinVpnService::class.java).apply {
            this.action = "ru.dratelin.vpn.START_VPN"
        }
        // Any exception from starting the service is logged instead of thrown.
        runCatching {
            context.startForegroundService(launch)
            Log.i("DrateLinVpn", "Auto-restarted VPN after ${action}")
        }.onFailure {
            Log.w("DrateLinVpn", "Auto-restart VPN failed after ${action}: ${it.message}")
        }
    }
}
