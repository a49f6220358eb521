package ru.dratelin.vpn.ui

import android.content.Context
import android.os.PowerManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dratelin.vpn.core.CloudSyncRepository
import ru.dratelin.vpn.core.DrateLinVpnService
import ru.dratelin.vpn.core.RadioChannelMetrics
import ru.dratelin.vpn.core.StreamMode
import ru.dratelin.vpn.core.VlessConfigBuilder
import ru.dratelin.vpn.core.VlessProfile
import ru.dratelin.vpn.core.VpnConnectionStage

/** The main screen: VPN, servers and settings tabs over the repository and the service's telemetry. */
@Composable
fun DrateLinVpnDashboard(
    repo: CloudSyncRepository,
    onToggleVpn: (Boolean) -> Unit,
    onSelectProfile: (String) -> Unit,
    onTestDiagnostics: () -> Unit,
    onSetMode: (StreamMode, Boolean) -> Unit,
    onSetHotspot: (Boolean) -> Unit,
    onSetRootNat: (Boolean) -> Unit,
    onForceHeal: () -> Unit,
    onRefreshIp: () -> Unit,
    onApplyExclusions: () -> Unit,
    onCopyToClipboard: (String, String) -> Unit,
    onGetClipboardText: () -> String,
    onStartGoogleLogin: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
) {
    var tab by remember { mutableStateOf(DashboardTab.HOME) }
    val snackbarHostState = remember { SnackbarHostState() }
    Scaffold(
        containerColor = BgDark,
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivity.snackbar) },
        bottomBar = {
            NavigationBar(containerColor = CardDark) {
                DashboardTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(entry.icon, contentDescription = null) },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp)
        when (tab) {
            DashboardTab.HOME -> HomeTab(
                repo, modifier, onToggleVpn, onTestDiagnostics, onSetMode, onSetHotspot, onSetRootNat,
                onForceHeal, onRefreshIp, onCopyToClipboard,
            )
            DashboardTab.SERVERS -> ServersTab(repo, modifier, snackbarHostState, onSelectProfile, onCopyToClipboard, onGetClipboardText)
            DashboardTab.SETTINGS -> SettingsTab(
                repo, modifier, onApplyExclusions, onCopyToClipboard, onStartGoogleLogin, onOpenVpnSettings, onOpenBatterySettings,
            )
        }
    }
}

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardDark, contentColor = TextPrimary),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun HomeTab(
    repo: CloudSyncRepository,
    modifier: Modifier,
    onToggleVpn: (Boolean) -> Unit,
    onTestDiagnostics: () -> Unit,
    onSetMode: (StreamMode, Boolean) -> Unit,
    onSetHotspot: (Boolean) -> Unit,
    onSetRootNat: (Boolean) -> Unit,
    onForceHeal: () -> Unit,
    onRefreshIp: () -> Unit,
    onCopyToClipboard: (String, String) -> Unit,
) {
    val telemetry by DrateLinVpnService.telemetry.collectAsState()
    val selectedId by repo.selectedProfileId.collectAsState()
    val profiles by repo.profiles.collectAsState()
    val streamMode by repo.streamMode.collectAsState()
    val dualLink by repo.simultaneousDualLink.collectAsState()
    val hotspotEnabled by repo.hotspotEnabled.collectAsState()
    val rootNat by repo.rootNatEnabled.collectAsState()
    val active = profiles.firstOrNull { it.id == selectedId }
    val connected = telemetry.stage != VpnConnectionStage.DISCONNECTED
    Column(modifier.verticalScroll(rememberScrollState())) {
        SectionCard("Подключение") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { onToggleVpn(!connected) },
                    modifier = Modifier.size(72.dp).background(if (connected) EmeraldAccent else CardElevated, CircleShape),
                ) {
                    Icon(
                        Icons.Rounded.PowerSettingsNew,
                        contentDescription = if (connected) "Отключить VPN" else "Подключить VPN",
                        tint = if (connected) Color(0xFF04130D) else TextPrimary,
                        modifier = Modifier.size(40.dp),
                    )
                }
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Text(telemetry.stage.label, color = if (connected) EmeraldAccent else TextMuted, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(active?.name ?: "Сервер не выбран", color = TextPrimary, fontSize = 13.sp)
                    Text(telemetry.entryRelayLabel, color = TextMuted, fontSize = 11.sp)
                }
                if (active != null) {
                    OutlinedButton(
                        onClick = { onCopyToClipboard("Ключ", active.rawUri) },
                        content = ComposableSingletonsMainActivity.copyKeyButtonContent,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(telemetry.exitIpOnly.ifBlank { telemetry.exitNodeLabel }, color = TextPrimary, fontSize = 12.sp)
                    if (telemetry.exitLocationLabel.isNotBlank()) Text(telemetry.exitLocationLabel, color = TextMuted, fontSize = 11.sp)
                }
                TextButton(onClick = onRefreshIp) { Text("Обновить IP", color = BlueWifi, fontSize = 12.sp) }
            }
        }
        SectionCard("Телеметрия") {
            Text(
                "L7: ${if (telemetry.l7PingMs >= 0) "${telemetry.l7PingMs} мс" else "—"} • " +
                    "↓ ${"%.1f".format(telemetry.downSpeedMbps)} • ↑ ${"%.1f".format(telemetry.upSpeedMbps)} Мбит/с",
                fontSize = 12.sp,
            )
            SpeedHistory(telemetry.speedHistoryMbps)
            Text(
                "Принято ${formatBytes(telemetry.totalRxBytes)} • Отправлено ${formatBytes(telemetry.totalTxBytes)} • " +
                    "Время ${telemetry.uptimeSeconds / 3600}:${"%02d".format(telemetry.uptimeSeconds / 60 % 60)}:" +
                    "%02d".format(telemetry.uptimeSeconds % 60),
                color = TextMuted, fontSize = 11.sp,
            )
            Text("Переключений: ${telemetry.handoverCount} • Автовосстановлений: ${telemetry.autoHealCount}", color = TextMuted, fontSize = 11.sp)
            if (telemetry.usingPort80Bypass) Text("Обход через порт 80", color = AmberWarn, fontSize = 11.sp)
        }
        ChannelCard(telemetry.wifiChannel, BlueWifi, telemetry.quarantinedChannel)
        ChannelCard(telemetry.cellularChannel, PurpleLte, telemetry.quarantinedChannel)
        SectionCard("Режим потоков") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StreamMode.entries.forEach { mode ->
                    FilterChip(selected = streamMode == mode, onClick = { onSetMode(mode, dualLink) }, label = { Text(mode.title, fontSize = 11.sp) })
                }
            }
            Text(streamMode.subtitle, color = TextMuted, fontSize = 11.sp)
            LabeledSwitch("Одновременно Wi-Fi + LTE", dualLink) { onSetMode(streamMode, it) }
            OutlinedButton(onClick = onForceHeal, content = ComposableSingletonsMainActivity.updatePoolButtonContent)
            TextButton(onClick = onTestDiagnostics) { Text("Переподключить для диагностики", color = BlueWifi, fontSize = 12.sp) }
        }
        SectionCard("Раздача через точку доступа") {
            val hs = telemetry.hotspotState
            LabeledSwitch("Раздавать VPN", hotspotEnabled, onSetHotspot)
            Text("${hs.hotspotInterface} • ${hs.hotspotIp}", color = TextMuted, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onCopyToClipboard("PAC", hs.pacUrl) }, content = ComposableSingletonsMainActivity.copyPacLabel)
                OutlinedButton(
                    onClick = { onCopyToClipboard("Прокси", hs.httpProxyEndpoint) },
                    content = ComposableSingletonsMainActivity.copyProxyLabel,
                )
            }
            LabeledSwitch("Root NAT", rootNat, onSetRootNat)
            Text(hs.rootStatusMessage, color = TextMuted, fontSize = 11.sp)
        }
        SectionCard("Журнал") {
            telemetry.statusLog.takeLast(8).forEach { Text(it, color = TextMuted, fontSize = 11.sp) }
        }
    }
}

@Composable
private fun SpeedHistory(history: List<Float>) {
    Canvas(Modifier.fillMaxWidth().height(36.dp)) {
        val peak = (history.maxOrNull() ?: 0f).coerceAtLeast(1f)
        val barWidth = size.width / history.size.coerceAtLeast(1)
        history.forEachIndexed { i, value ->
            val h = size.height * value / peak
            drawRect(
                EmeraldAccent,
                topLeft = Offset(i * barWidth, size.height - h),
                size = Size(barWidth * 0.7f, h),
            )
        }
    }
}

@Composable
private fun ChannelCard(metrics: RadioChannelMetrics, accent: Color, quarantined: String) {
    SectionCard(metrics.type.label) {
        Text(
            "${metrics.interfaceName} • ${metrics.localIp}" +
                if (quarantined.isNotBlank() && quarantined.contains(metrics.type.label)) " • карантин" else "",
            color = if (metrics.isAvailable) accent else TextMuted, fontSize = 12.sp,
        )
        Text(
            "RTT ${if (metrics.rttMs >= 0) "${metrics.rttMs} мс" else "—"} • джиттер ${metrics.jitterMs} мс • потери ${metrics.lossPercent}%",
            color = TextMuted, fontSize = 11.sp,
        )
        Text(
            "Сокеты ${metrics.activeSockets} (+${metrics.preWarmedSockets}) • вес ${metrics.weightPercent}% • " +
                "${"%.1f".format(metrics.speedMbps)} Мбит/с",
            color = TextMuted, fontSize = 11.sp,
        )
    }
}

private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.2f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    else -> "${bytes / 1024} КБ"
}

/** Profiles grouped for display: filters, country query, favourites first, then by ping. */
private fun buildGroups(
    profiles: List<VlessProfile>,
    onlyAlive: Boolean,
    sortByPing: Boolean,
    query: String,
    favorites: Set<String>,
    collapsed: Set<String>,
    selectedId: String,
): List<ServerGroupViewData> = profiles
    .filter { (!onlyAlive || it.isAlive) && VlessConfigBuilder.matchesCountryFilter(it, query) }
    .groupBy { it.group.ifBlank { "Custom" } }
    .map { (group, list) ->
        val sorted = list.sortedWith(
            compareByDescending<VlessProfile> { it.id in favorites }
                .thenBy { if (sortByPing) (if (it.isAlive) it.pingMs else Int.MAX_VALUE) else 0 },
        )
        ServerGroupViewData(
            groupName = group,
            totalCount = list.size,
            aliveCount = list.count { it.isAlive },
            bestPingMs = list.filter { it.isAlive }.minOfOrNull { it.pingMs },
            subUrl = list.firstOrNull { it.subscriptionUrl.isNotBlank() }?.subscriptionUrl.orEmpty(),
            isCollapsed = group in collapsed,
            activeInGroup = list.firstOrNull { it.id == selectedId },
            sortedServers = sorted,
        )
    }

@Composable
private fun ServersTab(
    repo: CloudSyncRepository,
    modifier: Modifier,
    snackbarHostState: SnackbarHostState,
    onSelectProfile: (String) -> Unit,
    onCopyToClipboard: (String, String) -> Unit,
    onGetClipboardText: () -> String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val telemetry by DrateLinVpnService.telemetry.collectAsState()
    val profiles by repo.profiles.collectAsState()
    val selectedId by repo.selectedProfileId.collectAsState()
    val favorites by repo.favoriteProfileIds.collectAsState()
    val onlyAlive by repo.filterOnlyAlive.collectAsState()
    val sortByPing by repo.sortByPing.collectAsState()
    val query by repo.filterCountryQuery.collectAsState()
    val collapsed by repo.collapsedGroups.collectAsState()
    val pingProgress by repo.pingProgress.collectAsState()
    val isImporting = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val customUriInput = remember { mutableStateOf("") }
    var groupToDelete by remember { mutableStateOf<String?>(null) }
    var inspected by remember { mutableStateOf<VlessProfile?>(null) }
    val busy = telemetry.stage != VpnConnectionStage.DISCONNECTED
    val reconnect: () -> Unit = { repo.selectedProfileId.value.takeIf { it.isNotBlank() }?.let(onSelectProfile) }

    LaunchedEffect(Unit) {
        if (repo.shouldAutoPingOnLaunch()) pingAllProfilesSilently(repo)
    }
    val groups = buildGroups(profiles, onlyAlive, sortByPing, query, favorites, collapsed, selectedId)
    val chips = profiles.filter { it.countryCode.isNotBlank() }.groupBy { it.countryCode }
        .map { (code, list) -> CountryChipInfo(code, list.first().countryFlag, list.size) }

    Column(modifier) {
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    isImporting.value = true
                    scope.launch { ImportClipboardProfileAction(repo, onGetClipboardText(), context, busy, reconnect, isImporting)() }
                },
                enabled = !isImporting.value,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsMainActivity.pasteFromBufferButtonContent,
            )
            OutlinedButton(
                onClick = { showImportDialog.value = true },
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsMainActivity.pasteFromLinkButtonContent,
            )
        }
        if (pingProgress.isPinging) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Пинг ${pingProgress.completed} из ${pingProgress.total} • доступно ${pingProgress.alive}",
                        color = TextMuted,
                        fontSize = 11.sp,
                    )
                    LinearProgressIndicator(
                        progress = { if (pingProgress.total > 0) pingProgress.completed / pingProgress.total.toFloat() else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                TextButton(onClick = { repo.cancelPing() }) { Text("Стоп", color = RedDanger, fontSize = 12.sp) }
            }
        } else {
            TextButton(onClick = { scope.launch { pingAllProfilesAndReport(repo, context) } }) {
                Text("Пинг всех серверов", color = BlueWifi, fontSize = 12.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = onlyAlive, onClick = { repo.setFilterOnlyAlive(!onlyAlive) }, label = { Text("Только живые", fontSize = 11.sp) })
            FilterChip(selected = sortByPing, onClick = { repo.setSortByPing(!sortByPing) }, label = { Text("По пингу", fontSize = 11.sp) })
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(chips) { chip ->
                FilterChip(
                    selected = query.equals(chip.code, ignoreCase = true),
                    onClick = { repo.setFilterCountryQuery(if (query.equals(chip.code, ignoreCase = true)) "" else chip.code) },
                    label = { Text("${chip.flag} ${chip.code} ${chip.count}", fontSize = 11.sp) },
                )
            }
        }
        OutlinedTextField(
            value = query, onValueChange = repo::setFilterCountryQuery, singleLine = true,
            placeholder = { Text("Страна или название", color = TextMuted, fontSize = 12.sp) },
            modifier = Modifier.fillMaxWidth(),
        )
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 6.dp)) {
            if (groups.isEmpty()) item(content = ComposableSingletonsMainActivity.emptyServerListItem)
            groups.forEach { group ->
                item(key = "group:${group.groupName}") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { repo.toggleGroupCollapsed(group.groupName) }) {
                            Icon(
                                if (group.isCollapsed) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                                contentDescription = "Свернуть",
                                tint = TextMuted,
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text(group.groupName, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "${group.aliveCount}/${group.totalCount}" + (group.bestPingMs?.let { " • лучший $it мс" } ?: ""),
                                color = TextMuted, fontSize = 11.sp,
                            )
                        }
                        TextButton(onClick = { scope.launch { PingGroupProfilesAction(repo, group.groupName, context)() } }) {
                            Text("Пинг", fontSize = 11.sp)
                        }
                        if (group.subUrl.isNotBlank()) {
                            TextButton(onClick = {
                                isImporting.value = true
                                scope.launch { ImportProfileAction(repo, group.subUrl, group.groupName, context, isImporting)() }
                            }) { Text("Обновить", fontSize = 11.sp) }
                        }
                        TextButton(onClick = { groupToDelete = group.groupName }) { Text("Удалить группу", color = RedDanger, fontSize = 11.sp) }
                    }
                }
                if (!group.isCollapsed) {
                    items(group.sortedServers.size, key = { "${group.groupName}:${group.sortedServers[it].id}" }) { index ->
                        ServersTabItem(
                            items = group.sortedServers,
                            selectedId = selectedId,
                            favoriteIds = favorites,
                            telemetryStage = telemetry.stage,
                            onSelectProfile = { onSelectProfile(it.id) },
                            onConnectProfile = { onSelectProfile(it.id) },
                            onToggleFavorite = { repo.toggleFavorite(it.id) },
                            onInspectProfile = { inspected = it },
                            onCopyUri = { onCopyToClipboard("Ключ", it.rawUri) },
                            onDeleteProfile = { profile ->
                                val wasSelected = profile.id == repo.selectedProfileId.value
                                val wasFavorite = profile.id in repo.favoriteProfileIds.value
                                if (repo.deleteProfile(profile.id)) {
                                    scope.launch { UndoProfileDeleteAction(snackbarHostState, profile, repo, wasSelected, wasFavorite)() }
                                }
                            },
                            index = index,
                        )
                    }
                }
            }
        }
    }

    if (showImportDialog.value) {
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            containerColor = CardElevated,
            title = { Text("Добавить сервер", color = TextPrimary) },
            text = {
                Column {
                    OutlinedTextField(
                        value = customUriInput.value, onValueChange = { customUriInput.value = it },
                        placeholder = ComposableSingletonsMainActivity.vlessHintText,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
                    )
                    TextButton(
                        onClick = { customUriInput.value = onGetClipboardText() },
                        content = ComposableSingletonsMainActivity.pasteFromExchangeButtonContent,
                    )
                }
            },
            confirmButton = {
                Button(enabled = !isImporting.value, onClick = {
                    isImporting.value = true
                    scope.launch {
                        importProfileFromInput(repo, customUriInput.value, context, busy, reconnect, isImporting, customUriInput, showImportDialog)
                    }
                }) { Text("Импорт") }
            },
            dismissButton = { TextButton(onClick = { showImportDialog.value = false }, content = ComposableSingletonsMainActivity.cancelLabelMuted) },
        )
    }
    groupToDelete?.let { name ->
        AlertDialog(
            onDismissRequest = { groupToDelete = null },
            containerColor = CardElevated,
            title = { Text("Удалить группу «$name»?", color = TextPrimary) },
            confirmButton = {
                Button(
                    onClick = {
                        repo.deleteSubscriptionGroup(name)
                        groupToDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = RedDanger),
                    content = ComposableSingletonsMainActivity.deleteButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { groupToDelete = null }, content = ComposableSingletonsMainActivity.cancelButtonLabel) },
        )
    }
    inspected?.let { p ->
        AlertDialog(
            onDismissRequest = { inspected = null },
            containerColor = CardElevated,
            title = { Text(p.name, color = TextPrimary) },
            text = {
                Text(
                    "Адрес: ${p.address}:${p.port}\nГруппа: ${p.group}\nТранспорт: ${p.transportType}\nБезопасность: ${p.security}\n" +
                        "SNI: ${p.sni}\nПинг: ${if (p.isAlive) "${p.pingMs} мс" else "—"}",
                    color = TextMuted, fontSize = 12.sp,
                )
            },
            confirmButton = { TextButton(onClick = { inspected = null }) { Text("OK") } },
        )
    }
}

@Composable
private fun SettingsTab(
    repo: CloudSyncRepository,
    modifier: Modifier,
    onApplyExclusions: () -> Unit,
    onCopyToClipboard: (String, String) -> Unit,
    onStartGoogleLogin: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by repo.cloudUser.collectAsState()
    val domains by repo.excludedDomains.collectAsState()
    val excludedApps by repo.excludedApps.collectAsState()
    var showEmail by remember { mutableStateOf(false) }
    val emailInput = remember { mutableStateOf("") }
    val nameInput = remember { mutableStateOf("") }
    var domainsText by remember(domains) { mutableStateOf(domains.joinToString(", ")) }
    var showPicker by remember { mutableStateOf(false) }
    var batteryIgnored by remember { mutableStateOf(isIgnoringBatteryOptimizations(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) batteryIgnored = isIgnoringBatteryOptimizations(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier.verticalScroll(rememberScrollState())) {
        SectionCard("Облачный аккаунт") {
            Text(user.syncStatusText, color = TextPrimary, fontSize = 13.sp)
            if (user.isAuthenticated) {
                Text(user.email, color = TextMuted, fontSize = 11.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { scope.launch { SyncWithCloudAction(repo)() } }, content = ComposableSingletonsMainActivity.syncLabel)
                    OutlinedButton(onClick = { repo.signOut() }, content = ComposableSingletonsMainActivity.exitLabel)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onStartGoogleLogin, content = ComposableSingletonsMainActivity.loginWithGoogleLabel)
                    OutlinedButton(onClick = { showEmail = !showEmail }, content = ComposableSingletonsMainActivity.loginWithEmailLabel)
                }
                if (showEmail) {
                    OutlinedTextField(
                        emailInput.value,
                        { emailInput.value = it },
                        placeholder = ComposableSingletonsMainActivity.emailHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        nameInput.value,
                        { nameInput.value = it },
                        placeholder = ComposableSingletonsMainActivity.nameHint,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { scope.launch { SignInWithGoogleAction(repo, emailInput, nameInput)() } },
                        content = ComposableSingletonsMainActivity.continueWithEmailLabel,
                    )
                }
            }
        }
        SectionCard("Исключения: домены") {
            OutlinedTextField(
                domainsText,
                { domainsText = it },
                placeholder = ComposableSingletonsMainActivity.domainsHint,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(
                    onClick = {
                        repo.setExcludedDomainsFromText(domainsText)
                        onApplyExclusions()
                    },
                ) { Text("Применить", fontSize = 12.sp) }
                TextButton(
                    onClick = {
                        repo.addExcludedDomainsPreset(listOf("gosuslugi.ru", "sberbank.ru", "tbank.ru", "domain:ru"))
                        onApplyExclusions()
                    },
                    content = ComposableSingletonsMainActivity.addBanksButtonContent,
                )
                TextButton(
                    onClick = {
                        repo.clearExcludedDomains()
                        onApplyExclusions()
                    },
                    content = ComposableSingletonsMainActivity.resetLabel,
                )
            }
        }
        SectionCard("Исключения: приложения") {
            Text("Вне VPN: ${excludedApps.size}", color = TextMuted, fontSize = 12.sp)
            OutlinedButton(onClick = { showPicker = true }) { Text("Выбрать приложения", color = TextPrimary, fontSize = 12.sp) }
        }
        SectionCard("Система") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onOpenVpnSettings, content = ComposableSingletonsMainActivity.alwaysOnLabel)
                if (batteryIgnored) {
                    OutlinedButton(onClick = onOpenBatterySettings, content = ComposableSingletonsMainActivity.batteryOkLabel)
                } else {
                    Button(
                        onClick = onOpenBatterySettings,
                        colors = ButtonDefaults.buttonColors(containerColor = AmberWarn),
                        content = ComposableSingletonsMainActivity.removeLimitLabel,
                    )
                }
            }
            TextButton(
                onClick = { scope.launch(block = SettingsTabCopyLog(onCopyToClipboard, context)) },
                content = ComposableSingletonsMainActivity.copyDiagnosticLogLabel,
            )
        }
    }

    if (showPicker) {
        val selected = remember { mutableStateOf(excludedApps) }
        var search by remember { mutableStateOf("") }
        var apps by remember { mutableStateOf<List<InstalledAppInfo>>(emptyList()) }
        LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { InstalledAppsLoader(context, excludedApps).load() } }
        val shown = apps.filter { search.isBlank() || it.label.contains(search, true) || it.packageName.contains(search, true) }
        AlertDialog(
            onDismissRequest = { showPicker = false },
            containerColor = CardElevated,
            title = { Text("Приложения вне VPN", color = TextPrimary) },
            text = {
                Column {
                    OutlinedTextField(
                        search,
                        { search = it },
                        placeholder = ComposableSingletonsMainActivity.searchPlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(shown.size) { index -> AppExclusionPickerItemContent(shown, index, selected) }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        repo.setExcludedApps(selected.value)
                        showPicker = false
                        onApplyExclusions()
                    },
                ) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }, content = ComposableSingletonsMainActivity.cancelTextMuted) },
        )
    }
}

private fun isIgnoringBatteryOptimizations(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isIgnoringBatteryOptimizations(context.packageName) == true
