/*
 * Hosts the dashboard UI and turns its callbacks into writes to CloudSyncRepository and action
 * intents for DrateLinVpnService. On a fresh launch it asks for notification permission, handles
 * any incoming link, and may restart the VPN if the saved desired state says it should be on.
 * Browser sign-in callbacks are accepted only when their state matches the one this activity sent.
 * VLESS links open an import dialog that leads to selecting the profile and connecting. Every VPN
 * start goes through VpnService.prepare, and settings changes are saved to the repository first,
 * then forwarded to the service only while it is running.
 */
package ru.dratelin.vpn.ui

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import java.util.UUID
import ru.dratelin.vpn.core.CloudSyncRepository
import ru.dratelin.vpn.core.DrateLinVpnService

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before handleAuthDeepLink and setContent, which both read it, so it
     * must not be touched earlier.
     */
    private lateinit var cloudRepo: CloudSyncRepository

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the result API requires. Both requestAndStartVpn and
     * importAndConnectProfile launch it when consent is still needed; a refusal only shows a toast
     * and leaves the saved desired state unchanged.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpnServiceInternal()
        } else {
            Toast.makeText(this, "Разрешение VPN отклонено", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The outcome is ignored; nothing else in this activity depends on whether notifications were
     * allowed.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.parseColor("#0D1320")),
        )
        super.onCreate(savedInstanceState)
        cloudRepo = CloudSyncRepository.getInstance(this)
        requestNotificationPermissionIfNeeded()

        // A non-null bundle means the activity is being recreated, so the launching intent is not
        // handled again and the VPN is not restarted twice.
        if (savedInstanceState == null) {
            val authHandled = handleAuthDeepLink(intent)
            // Auto-start needs three things: the intent was not a VLESS import (that dialog
            // decides for itself), the saved desired flag is true, and the service is not already
            // running.
            if (!authHandled && cloudRepo.desiredVpnEnabled.value && !DrateLinVpnService.isRunning()) {
                // On launch, prepare returning non-null means consent is missing; no consent
                // screen is shown then, and the VPN simply stays off.
                if (VpnService.prepare(this) == null) startVpnServiceInternal()
            }
        }

        setContent {
            val darkColors = darkColorScheme(
                primary = EmeraldAccent, onPrimary = Color(0xFF04130D),
                secondary = BlueWifi, tertiary = PurpleLte,
                background = BgDark, onBackground = TextPrimary,
                surface = CardDark, onSurface = TextPrimary,
            )
            MaterialTheme(colorScheme = darkColors) {
                Surface(modifier = Modifier.fillMaxSize(), color = BgDark) {
                    DrateLinVpnDashboard(
                        repo = cloudRepo,
                        onToggleVpn = { enable -> if (enable) requestAndStartVpn() else stopVpnServiceInternal() },
                        onSelectProfile = { id ->
                            val profile = cloudRepo.profiles.value.firstOrNull { it.id == id }
                            if (profile != null) {
                                // Both values are read before selectProfile changes the selection,
                                // so they describe the state as it was before the tap.
                                val wasRunning = DrateLinVpnService.isRunning()
                                val isSameProfile = cloudRepo.selectedProfileId.value == id
                                cloudRepo.selectProfile(id)

                                // While the service runs, it is sent a reconnect action; if the
                                // tapped profile was already selected, the message reads as a
                                // reconnect, otherwise as a connect. When the service is stopped,
                                // the full start path runs, with its empty-list check and consent
                                // step.
                                if (wasRunning) {
                                    val messageText = if (isSameProfile) {
                                        "Переподключение: ${profile.name}"
                                    } else {
                                        "Подключение: ${profile.name}"
                                    }
                                    val intent = Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.RECONNECT_PROFILE" }
                                    startService(intent)
                                    Toast.makeText(this, messageText, Toast.LENGTH_SHORT).show()
                                } else {
                                    requestAndStartVpn()
                                }
                            }
                        },
                        onTestDiagnostics = {
                            if (DrateLinVpnService.isRunning()) {
                                startService(Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.RECONNECT_PROFILE" })
                            }
                        },
                        onSetMode = { mode, dual ->
                            val changed = cloudRepo.streamMode.value != mode || cloudRepo.simultaneousDualLink.value != dual
                            cloudRepo.setStreamMode(mode)
                            cloudRepo.setSimultaneousDualLink(dual)
                            if (changed && DrateLinVpnService.isRunning()) {
                                // The change flag is computed before the setters run, so the
                                // service is only told when the mode or the dual flag really
                                // differs; the mode is sent as its enum name.
                                startService(Intent(this, DrateLinVpnService::class.java).apply {
                                    action = "ru.dratelin.vpn.UPDATE_MODE"
                                    putExtra("stream_mode", mode.name)
                                    putExtra("dual_link", dual)
                                })
                            }
                        },
                        onSetHotspot = { enable ->
                            cloudRepo.setHotspotEnabled(enable)
                            if (DrateLinVpnService.isRunning()) {
                                // The setting is always saved, but it is forwarded to the service
                                // only while it runs, even when the value is unchanged.
                                startService(Intent(this, DrateLinVpnService::class.java).apply {
                                    action = "ru.dratelin.vpn.TOGGLE_HOTSPOT"
                                    putExtra("enable", enable)
                                })
                            }
                        },
                        onSetRootNat = { enable ->
                            cloudRepo.setRootNatEnabled(enable)
                            if (DrateLinVpnService.isRunning()) {
                                // Same pattern as the hotspot toggle: saved first, then pushed to
                                // a running service.
                                startService(Intent(this, DrateLinVpnService::class.java).apply {
                                    action = "ru.dratelin.vpn.TOGGLE_ROOT_NAT"
                                    putExtra("enable", enable)
                                })
                            }
                        },
                        onForceHeal = {
                            if (DrateLinVpnService.isRunning()) {
                                // Healing, IP refresh and exclusion updates only mean something to
                                // a live service; when it is stopped, these taps do nothing.
                                startService(Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.FORCE_HEAL" })
                            }
                        },
                        onRefreshIp = {
                            if (DrateLinVpnService.isRunning()) {
                                startService(Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.REFRESH_IP" })
                            }
                        },
                        onApplyExclusions = {
                            if (DrateLinVpnService.isRunning()) {
                                startService(Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.UPDATE_EXCLUSIONS" })
                            }
                        },
                        onCopyToClipboard = { label, text ->
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(label, text)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(this, "$label скопирован", Toast.LENGTH_SHORT).show()
                        },
                        onGetClipboardText = {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
                        },
                        onStartGoogleLogin = {
                            runCatching {
                                // Each attempt makes a fresh random state and overwrites the last
                                // one, so only the callback of the latest attempt can pass the
                                // check in handleAuthDeepLink.
                                val state = UUID.randomUUID().toString().also { pendingAuthState = it }
                                // The redirect scheme and host here must match the ones
                                // handleAuthDeepLink checks. runCatching hides a failed launch,
                                // such as no app able to open the link.
                                val url = "https://api.vpnservice.example/api/v1/vpn/auth/google/start?redirect_uri=ironlogvpn://auth&state=$state"
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        },
                        onOpenVpnSettings = { openSystemVpnSettings() },
                        onOpenBatterySettings = { openAppBatteryAndBackgroundSettings() },
                    )
                }
            }
        }
    }

    /**
     * The return value is ignored here, so a link that arrives at a live activity never triggers
     * the auto-start done in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthDeepLink(intent)
    }

    /**
     * Returns true only for VLESS links, which is what stops onCreate from auto-starting while the
     * import dialog is open.
     */
    private fun handleAuthDeepLink(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme == "ironlogvpn" && uri.host == "auth") {
            // Missing query parameters become empty strings, so a link without a token fails the
            // isNotBlank check below.
            val token = uri.getQueryParameter("token").orEmpty()
            val email = uri.getQueryParameter("email").orEmpty()
            val displayName = uri.getQueryParameter("name").orEmpty()
            // Only the callback of the sign-in started here, carrying its state, is accepted, and once.
            val state = uri.getQueryParameter("state")
            // A blank token, a missing state or a stale state is dropped silently, with no toast.
            if (token.isNotBlank() && state != null && state == pendingAuthState) {
                // The state is cleared before the sign-in is handed over, so replaying the same
                // link is rejected.
                pendingAuthState = null
                cloudRepo.handleDeepLinkAuth(token, email, displayName)
                Toast.makeText(this, "Вход выполнен: $email", Toast.LENGTH_SHORT).show()
            }
            // Auth links return false so the saved VPN state can still auto-start.
            return false
        }

        // A link without a scheme falls through to false.
        val scheme = uri.scheme ?: ""
        if (scheme.equals("vless", ignoreCase = true)) {
            // The whole link is kept for import; the dialog shows only the host.
            val rawUri = uri.toString()
            AlertDialog.Builder(this)
                .setTitle("Импорт профиля VLESS")
                .setMessage("Сервер: ${uri.host.orEmpty()}\nИмпортировать профиль и подключиться?")
                .setPositiveButton("Подключить") { _, _ -> importAndConnectProfile(rawUri) }
                .setNegativeButton("Отмена", null)
                .show()
            return true
        }
        return false
    }

    private fun importAndConnectProfile(rawUri: String) {
        // A null result means the import failed, and nothing further happens.
        val profile = cloudRepo.importAndSelectUriImmediate(rawUri) ?: return
        Toast.makeText(this, "Выбран профиль: ${profile.name}", Toast.LENGTH_SHORT).show()
        // With consent already granted, a running service reconnects and a stopped one is started.
        // Otherwise the consent screen is shown, and approval leads to startVpnServiceInternal
        // through the launcher.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent == null) {
            if (DrateLinVpnService.isRunning()) {
                startService(Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.RECONNECT_PROFILE" })
            } else {
                startVpnServiceInternal()
            }
        } else {
            vpnPermissionLauncher.launch(vpnIntent)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun requestAndStartVpn() {
        val profiles = cloudRepo.profiles.value
        // Only an empty profile list is rejected here; whether a profile is selected is not
        // checked.
        if (profiles.isEmpty()) {
            Toast.makeText(this, "Нет профилей. Импортируйте ключ VLESS.", Toast.LENGTH_LONG).show()
            return
        }
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) vpnPermissionLauncher.launch(vpnIntent) else startVpnServiceInternal()
    }

    private fun startVpnServiceInternal() {
        // The desired flag is saved before the service starts, so a later fresh launch will
        // auto-start again.
        cloudRepo.setDesiredVpnEnabled(true)
        val intent = Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.START_VPN" }
        // Started as a foreground service, which obliges the service to call startForeground soon
        // after it starts.
        startForegroundService(intent)
    }

    private fun stopVpnServiceInternal() {
        // Clearing the desired flag stops onCreate from bringing the VPN back on the next launch.
        cloudRepo.setDesiredVpnEnabled(false)
        val intent = Intent(this, DrateLinVpnService::class.java).apply { action = "ru.dratelin.vpn.STOP_VPN" }
        startService(intent)
    }

    private fun openSystemVpnSettings() {
        // Candidates are tried from most to least specific; the first that launches wins, and a
        // failed launch is treated as a miss.
        val candidates = listOf(
            Intent(Settings.ACTION_VPN_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (intent in candidates) {
            val opened = runCatching {
                startActivity(intent)
                true
            }.getOrDefault(false)
            if (opened) return
        }
        // Shown only when every candidate failed to launch.
        Toast.makeText(this, "Не удалось открыть настройки VPN", Toast.LENGTH_SHORT).show()
    }

    private fun openAppBatteryAndBackgroundSettings() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt, so the exemption request is offered.
        val isIgnoring = powerManager?.isIgnoringBatteryOptimizations(packageName) == true

        val candidates = listOfNotNull(
            if (!isIgnoring) {
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            } else null,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )

        for (intent in candidates) {
            val opened = runCatching {
                startActivity(intent)
                true
            }.getOrDefault(false)
            if (opened) return
        }

        Toast.makeText(this, "Не удалось открыть настройки батареи", Toast.LENGTH_SHORT).show()
    }

    /**
     * Held in process memory, so it is lost when the process dies, and a callback that arrives
     * after that is rejected.
     */
    private companion object {
        // The state sent with the last browser sign-in; it outlives a recreated activity.
        var pendingAuthState: String? = null
    }
}
