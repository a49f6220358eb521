/*
 * Drives a Quick Settings tile that mirrors the VPN service's telemetry and toggles the VPN on
 * tap. While the tile is listening, a main-thread coroutine collects the telemetry flow and
 * redraws the tile. Stopping listening cancels that coroutine, and destruction cancels the whole
 * scope. A tap either opens the main activity to obtain VPN permission, or saves the desired state
 * and sends a start or stop action.
 */
package ru.dratelin.vpn.core

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.dratelin.vpn.ui.MainActivity

class VpnQuickSettingsTileService : TileService() {
    private val tileScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var stateJob: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier collector keeps repeated listening calls from leaving two
        // coroutines drawing the same tile.
        stateJob?.cancel()
        stateJob = tileScope.launch {
            DrateLinVpnService.telemetry.collectLatest(::renderTile)
        }
    }

    override fun onStopListening() {
        stateJob?.cancel()
        stateJob = null
        super.onStopListening()
    }

    override fun onDestroy() {
        tileScope.cancel()
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        val running = DrateLinVpnService.isRunning()
        // VPN permission has not been granted yet: open the app so the user can confirm it.
        if (!running && VpnService.prepare(this) != null) {
            val activityIntent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From Android 14 the PendingIntent overload is used; older releases use the
            // deprecated Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        42,
                        activityIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(activityIntent)
            }
            return
        }
        val action = if (running) "ru.dratelin.vpn.STOP_VPN" else "ru.dratelin.vpn.START_VPN"
        val intent = Intent(this, DrateLinVpnService::class.java).setAction(action)
        val cloud = CloudSyncRepository.getInstance(this)
        // The desired state is saved before the intent is sent; only starting uses
        // startForegroundService.
        if (running) {
            cloud.setDesiredVpnEnabled(false)
            startService(intent)
        } else {
            cloud.setDesiredVpnEnabled(true)
            startForegroundService(intent)
        }
    }

    private fun renderTile(telemetry: VpnTelemetrySnapshot) {
        // Nothing is drawn while the system has no tile bound.
        val tile = qsTile ?: return
        val cloud = CloudSyncRepository.getInstance(this)
        // While disconnected or with a blank active profile name, the label falls back to the
        // selected profile's name, then to a fixed app name.
        val label = if (telemetry.stage == VpnConnectionStage.DISCONNECTED || telemetry.activeProfileName.isBlank()) {
            cloud.getSelectedProfile()?.name ?: "DrateLin VPN"
        } else {
            telemetry.activeProfileName
        }
        tile.label = label
        tile.state = when (telemetry.stage) {
            VpnConnectionStage.CONNECTED,
            VpnConnectionStage.CONNECTING,
            VpnConnectionStage.RECOVERING,
            -> Tile.STATE_ACTIVE

            VpnConnectionStage.DISCONNECTED -> Tile.STATE_INACTIVE
        }
        // Subtitles need Android 10; a connected tile repeats the label, and every other stage
        // shows fixed status text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when (telemetry.stage) {
                VpnConnectionStage.CONNECTED -> label
                VpnConnectionStage.CONNECTING -> "Подключение…"
                VpnConnectionStage.RECOVERING -> "Восстановление…"
                VpnConnectionStage.DISCONNECTED -> "Отключён"
            }
        }
        tile.updateTile()
    }
}
