/*
 * Keeps the list of VPN server profiles and the user's settings in observable state flows, loads
 * them from one private preferences file when constructed, and writes them back after each change.
 * It measures TCP connect latency to every distinct server endpoint in parallel sweeps over
 * non-VPN networks and folds the results into the profiles in batches. Profiles come in from
 * pasted text or from subscription URLs fetched over HTTP, and a remote HTTP API receives local
 * profiles and deletions and sends back profiles merged by newest `updatedAt`. `_profiles` and
 * `_selectedProfileId` are the shared state behind almost every method, and the ping run counter
 * decides which sweep may still update progress.
 */
package ru.dratelin.vpn.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Репозиторий VPN-профилей и пользовательских настроек:
 * - хранение профилей, фильтров и сортировки в SharedPreferences,
 * - параллельный TCP-ping серверов через физические сети (не VPN),
 * - импорт профилей и подписок,
 * - облачная синхронизация профилей.
 */
class CloudSyncRepository(context: Context) {
    /**
     * The application context is kept because the instance lives as long as the process through
     * getInstance and must not hold on to a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * Every persisted value lives in this one file under string keys written in loadFromPrefs and
     * in the save methods; renaming a key means changing both the read and the write side, or the
     * value is lost on the next start.
     */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("dratelin_vpn_prefs", Context.MODE_PRIVATE)

    /**
     * Null when the service lookup throws or returns another type; findPhysicalNetworks then
     * returns an empty list and every ping falls back to a plain socket on the default route.
     */
    private val connectivityManager: ConnectivityManager? = try {
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    } catch (_: Throwable) {
        null
    }

    /**
     * The SupervisorJob keeps a failed ping sweep or background save from cancelling the other
     * jobs; the scope is never cancelled and lives as long as the instance.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Диспетчер для TCP-пинга с ограниченным параллелизмом.
    private val pingDispatcher = Dispatchers.IO.limitedParallelism(PING_CONCURRENCY)

    // Выделенный пул под блокирующий InetAddress.getAllByName, чтобы зависшие
    // DNS-запросы не забивали io-диспатчер и не ломали каскадные таймауты пинга.
    private val dnsExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "dratelin-dns-ping").apply { isDaemon = true }
    }

    // HTTP-клиент для прямых запросов, без прокси.
    private val directHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // HTTP-клиент через локальный HTTP-прокси туннеля.
    private val tunnelHttpClient = OkHttpClient.Builder()
        .proxy(
            Proxy(
                Proxy.Type.HTTP,
                InetSocketAddress("127.0.0.1", DrateLinVpnService.HTTP_PORT)
            )
        )
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The whole list is replaced on each change, never mutated in place, so collectors always see
     * a complete snapshot; restoreProfile puts a profile at the front, other additions go to the
     * end.
     */
    private val _profiles = MutableStateFlow<List<VlessProfile>>(emptyList())
    val profiles: StateFlow<List<VlessProfile>> = _profiles.asStateFlow()

    /**
     * An empty string means no selection; loadFromPrefs, deleteProfile and deleteSubscriptionGroup
     * set it to "" only when no profile is left.
     */
    private val _selectedProfileId = MutableStateFlow("")
    val selectedProfileId: StateFlow<String> = _selectedProfileId.asStateFlow()
    private val _streamMode = MutableStateFlow(StreamMode.ECO)
    val streamMode: StateFlow<StreamMode> = _streamMode.asStateFlow()
    private val _simultaneousDualLink = MutableStateFlow(false)
    val simultaneousDualLink: StateFlow<Boolean> = _simultaneousDualLink.asStateFlow()
    private val _hotspotEnabled = MutableStateFlow(false)
    val hotspotEnabled: StateFlow<Boolean> = _hotspotEnabled.asStateFlow()
    private val _rootNatEnabled = MutableStateFlow(false)
    val rootNatEnabled: StateFlow<Boolean> = _rootNatEnabled.asStateFlow()
    private val _desiredVpnEnabled = MutableStateFlow(false)
    val desiredVpnEnabled: StateFlow<Boolean> = _desiredVpnEnabled.asStateFlow()
    private val _filterOnlyAlive = MutableStateFlow(false)
    val filterOnlyAlive: StateFlow<Boolean> = _filterOnlyAlive.asStateFlow()
    private val _sortByPing = MutableStateFlow(true)
    val sortByPing: StateFlow<Boolean> = _sortByPing.asStateFlow()
    private val _filterCountryQuery = MutableStateFlow("")
    val filterCountryQuery: StateFlow<String> = _filterCountryQuery.asStateFlow()
    private val _collapsedGroups = MutableStateFlow<Set<String>>(emptySet())
    val collapsedGroups: StateFlow<Set<String>> = _collapsedGroups.asStateFlow()

    // Избранные профили: как и `_collapsedGroups`, хранятся отдельным набором id.
    private val _favoriteProfileIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteProfileIds: StateFlow<Set<String>> = _favoriteProfileIds.asStateFlow()

    /**
     * Set and cleared together with `_pingProgress`, only under pingLock when a sweep starts, is
     * cancelled or ends as the current run.
     */
    private val _isPinging = MutableStateFlow(false)
    val isPinging: StateFlow<Boolean> = _isPinging.asStateFlow()

    // Прогресс ping-sweep для индикатора прогресса. См. [PingProgressState].
    private val _pingProgress = MutableStateFlow(PingProgressState())
    val pingProgress: StateFlow<PingProgressState> = _pingProgress.asStateFlow()

    private val _excludedDomains = MutableStateFlow<List<String>>(emptyList())
    val excludedDomains: StateFlow<List<String>> = _excludedDomains.asStateFlow()

    private val _excludedApps = MutableStateFlow<Set<String>>(emptySet())
    val excludedApps: StateFlow<Set<String>> = _excludedApps.asStateFlow()

    /**
     * Rebuilt from the stored cloud keys at load; the token stored here is also sent as the bearer
     * header in syncWithCloud.
     */
    private val _cloudUser = MutableStateFlow(CloudUserState())
    val cloudUser: StateFlow<CloudUserState> = _cloudUser.asStateFlow()

    // Хранилище ID профилей, удалённых пользователем, чтобы передать API tombstones;
    // хранится в prefs до успешной синхронизации.
    private val deletedIds = Collections.synchronizedSet(
        mutableSetOf<String>()
    )

    // Семафор пула TCP-потоков: ограничивает concurrency, не блокируя launching coroutine.
    private val pingSemaphore = Semaphore(PING_CONCURRENCY)

    /**
     * Read and written only under pingLock; it holds the Deferred of the sweep that
     * pingAllProfiles started most recently, and is null when none runs or the current run has
     * ended.
     */
    private var activePingJob: Job? = null

    // Подменяет измерение пинга одного endpoint'а (для тестов).
    internal var endpointPingerForTest: (suspend (String, Int) -> Int)? = null

    // Сериализует запуск и отмену прогонов пинга. Каждый прогон получает уникальный runId
    // из [pingRunSeq], чтобы cleanup-блок старого прогона не трогал прогресс нового.
    private val pingLock = Any()

    /**
     * Increased on every sweep start and every cancelPing, so at most one runId matches it; any
     * sweep whose runId no longer matches stops recording results and progress.
     */
    private val pingRunSeq = AtomicLong(0L)

    // Сериализует запись снимка профилей в prefs.
    private val profilesSaveLock = Any()

    private val ipv4LiteralRegex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * Used only by setDesiredVpnEnabled, so concurrent calls set the flow and commit to disk in
     * the same order.
     */
    private val prefsLock = Any()

    /**
     * Runs on the constructing thread and reads preferences from disk synchronously, so every flow
     * holds stored values before any public member can be called.
     */
    init {
        loadFromPrefs()
    }

    /**
     * Restores profiles first, because the selected id and the favorites are checked against the
     * loaded list; each settings block is parsed inside its own try, so one corrupt JSON value
     * resets only that setting.
     */
    private fun loadFromPrefs() {
        val savedProfilesJson = prefs.getString("profiles_json", null)
        val loadedList = mutableListOf<VlessProfile>()
        var activeId = prefs.getString("selected_profile_id", "") ?: ""
        var remappedActiveId: String? = null

        // If reading the array throws partway through, `loadedList.addAll` is never reached and
        // the repository starts with no profiles at all; a single entry that fails parseUri is
        // only skipped.
        if (!savedProfilesJson.isNullOrBlank()) {
            try {
                val array = JSONArray(savedProfilesJson)
                val merged = linkedMapOf<String, VlessProfile>()
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val uri = obj.optString("uri")
                    val nameHint = obj.optString("name")
                    val id = obj.optString("id")
                    val parsed = VlessConfigBuilder.parseUri(uri, nameHint) ?: continue
                    // Stored fields override what parsing the URI gives, and a blank stored id
                    // falls back to the parsed id; a missing `pingMs` becomes -1, which
                    // shouldAutoPingOnLaunch treats as never measured.
                    val profile = parsed.copy(
                        id = id.ifBlank { parsed.id },
                        group = obj.optString("group", parsed.group),
                        subscriptionUrl = obj.optString("subscriptionUrl", ""),
                        isDefault = obj.optBoolean("isDefault", parsed.isDefault),
                        pingMs = obj.optInt("pingMs", -1),
                        lastPingAt = obj.optLong("lastPingAt", 0L),
                        updatedAt = obj.optLong("updatedAt", parsed.updatedAt)
                    )

                    // Entries are deduplicated by rawUri and the first one wins. Example: entries
                    // with ids A and B share one URI and B was selected, so A is kept and the
                    // selection moves to A.
                    val existing = merged[profile.rawUri]
                    if (existing == null) {
                        merged[profile.rawUri] = profile
                    } else if (profile.id == activeId) {
                        // Дубликат по rawUri: выбор переносится на уже сохранённую запись.
                        remappedActiveId = existing.id
                    }
                }
                loadedList.addAll(merged.values)
            } catch (_: Throwable) {
            }
        }

        _profiles.value = loadedList
        remappedActiveId?.let { activeId = it }
        // When the stored selection is absent, the first profile with a routable host is chosen,
        // otherwise the first profile, otherwise "" for an empty list.
        if (loadedList.none { it.id == activeId }) {
            activeId =
                loadedList.firstOrNull { VlessConfigBuilder.isRoutableServerHost(it.address) }?.id
                    ?: loadedList.firstOrNull()?.id ?: ""
        }
        _selectedProfileId.value = activeId
        _streamMode.value = StreamMode.fromName(prefs.getString("stream_mode", StreamMode.ECO.name))
        _simultaneousDualLink.value = prefs.getBoolean("simultaneous_dual_link", false)
        _hotspotEnabled.value = prefs.getBoolean("hotspot_enabled", false)
        _rootNatEnabled.value = prefs.getBoolean("root_nat_enabled", false)
        _desiredVpnEnabled.value = prefs.getBoolean(KEY_DESIRED_VPN_ENABLED, false)
        _filterOnlyAlive.value = prefs.getBoolean("filter_only_alive", false)
        _sortByPing.value = prefs.getBoolean("sort_by_ping", true)
        _filterCountryQuery.value = prefs.getString("filter_country_query", "") ?: ""
        // Blank group names are dropped and duplicates collapse into the set.
        val collapsedJson = prefs.getString("collapsed_groups_json", null)
        if (!collapsedJson.isNullOrBlank()) {
            try {
                val array = JSONArray(collapsedJson)
                val set = mutableSetOf<String>()
                for (i in 0 until array.length()) {
                    val value = array.optString(i).trim()
                    if (value.isNotEmpty()) set.add(value)
                }
                _collapsedGroups.value = set
            } catch (_: Throwable) {}
        }
        val favoritesJson = prefs.getString("favorite_profile_ids_json", null)
        if (!favoritesJson.isNullOrBlank()) {
            try {
                val array = JSONArray(favoritesJson)
                // Favorites are filtered against the loaded profile ids, so an id whose profile is
                // gone, including one toggled by toggleFavorite without checking it exists,
                // disappears on the next start.
                val known = loadedList.asSequence().map { it.id }.toHashSet()
                val ids = mutableSetOf<String>()
                for (i in 0 until array.length()) {
                    val value = array.optString(i).trim()
                    if (value.isNotEmpty() && known.contains(value)) ids.add(value)
                }
                _favoriteProfileIds.value = ids
            } catch (_: Throwable) {}
        }
        val domainsJson = prefs.getString("excluded_domains_json", null)
        if (!domainsJson.isNullOrBlank()) {
            try {
                val array = JSONArray(domainsJson)
                val domains = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    val domain = array.optString(i).trim()
                    if (domain.isNotEmpty()) domains.add(domain)
                }
                // distinct keeps the first occurrence of each domain, so the stored order is
                // preserved.
                _excludedDomains.value = domains.distinct()
            } catch (_: Throwable) {}
        }
        val appsJson = prefs.getString("excluded_apps_json", null)
        if (!appsJson.isNullOrBlank()) {
            try {
                val array = JSONArray(appsJson)
                val apps = mutableSetOf<String>()
                for (i in 0 until array.length()) {
                    val pkg = array.optString(i).trim()
                    if (pkg.isNotEmpty()) apps.add(pkg)
                }
                _excludedApps.value = apps
            } catch (_: Throwable) {}
        }
        // Tombstones survive restarts until a successful syncWithCloud clears them.
        val deletedJson = prefs.getString("deleted_ids_json", null)
        if (!deletedJson.isNullOrBlank()) {
            try {
                val array = JSONArray(deletedJson)
                for (i in 0 until array.length()) deletedIds.add(array.optString(i))
            } catch (_: Throwable) {}
        }
        val token = prefs.getString("cloud_token", "") ?: ""
        val email = prefs.getString("cloud_email", "") ?: ""
        val name = prefs.getString("cloud_name", "") ?: ""
        val userId = prefs.getString("cloud_user_id", "") ?: ""
        val lastSync = prefs.getLong("cloud_last_sync", 0L)
        // Authentication needs both a token and an email, while the status text only checks the
        // token, so a token without an email shows the synchronized text but with isAuthenticated
        // false.
        _cloudUser.value = CloudUserState(
            isAuthenticated = token.isNotBlank() && email.isNotBlank(),
            token = token,
            userId = userId,
            email = email,
            displayName = name,
            lastSyncTimeMs = lastSync,
            syncStatusText = if (token.isNotBlank()) {
                "Синхронизировано ($email)"
            } else {
                "Вход в облако не выполнен"
            }
        )
    }

    /**
     * Several of these launches can run in any order on the IO pool; each one reads the newest
     * state under the save lock, so the last write to finish stores current data.
     */
    private fun saveProfilesToPrefsAsync() {
        repoScope.launch {
            saveProfilesSnapshotSync()
        }
    }

    // The list and the selected id are read under the save lock when the write runs, so a write
    // that runs late never puts back an older list, nor a selection older than one committed
    // meanwhile by selectProfile or restoreProfile.
    private fun saveProfilesSnapshotSync() {
        synchronized(profilesSaveLock) {
            val list = _profiles.value
            val selectedId = _selectedProfileId.value
            val array = JSONArray()
            list.forEach { profile ->
                val obj = JSONObject()
                obj.put("id", profile.id)
                obj.put("name", profile.name)
                obj.put("uri", profile.rawUri)
                obj.put("group", profile.group)
                obj.put("subscriptionUrl", profile.subscriptionUrl)
                obj.put("pingMs", profile.pingMs)
                obj.put("lastPingAt", profile.lastPingAt)
                obj.put("isDefault", profile.isDefault)
                obj.put("updatedAt", profile.updatedAt)
                array.put(obj)
            }
            // apply() puts the write in memory at once and writes the file in the background;
            // pingMs and lastPingAt are stored so measured latencies survive a restart.
            prefs.edit()
                .putString("profiles_json", array.toString())
                .putString("selected_profile_id", selectedId)
                .apply()
        }
    }

    /**
     * Writes every setting in one editor on the calling thread, whichever value changed, including
     * the cloud credentials and the tombstone list; it does not write the profile list, which
     * saveProfilesSnapshotSync owns.
     */
    private fun saveSettingsToPrefs() {
        val collapsedArray = JSONArray()
        _collapsedGroups.value.forEach { collapsedArray.put(it) }

        val favoritesArray = JSONArray()
        _favoriteProfileIds.value.forEach { favoritesArray.put(it) }

        val domainsArray = JSONArray()
        _excludedDomains.value.forEach { domainsArray.put(it) }

        val appsArray = JSONArray()
        _excludedApps.value.forEach { appsArray.put(it) }
        val user = _cloudUser.value

        prefs.edit()
            .putString("selected_profile_id", _selectedProfileId.value)
            .putString("stream_mode", _streamMode.value.name)
            .putBoolean("simultaneous_dual_link", _simultaneousDualLink.value)
            .putBoolean("hotspot_enabled", _hotspotEnabled.value)
            .putBoolean("root_nat_enabled", _rootNatEnabled.value)
            .putBoolean("filter_only_alive", _filterOnlyAlive.value)
            .putBoolean("sort_by_ping", _sortByPing.value)
            .putString("filter_country_query", _filterCountryQuery.value)
            .putString("collapsed_groups_json", collapsedArray.toString())
            .putString("favorite_profile_ids_json", favoritesArray.toString())
            .putString("excluded_domains_json", domainsArray.toString())
            .putString("excluded_apps_json", appsArray.toString())
            .putString("cloud_token", user.token)
            .putString("cloud_email", user.email)
            .putString("cloud_name", user.displayName)
            .putString("cloud_user_id", user.userId)
            .putLong("cloud_last_sync", user.lastSyncTimeMs)
            .putString("deleted_ids_json", JSONArray(synchronized(deletedIds) { deletedIds.toList() }).toString())
            .apply()
    }

    /**
     * Сохраняет настройки (stream_mode, фильтры, сворачивание групп) и асинхронно
     * сохраняет список профилей.
     */
    private fun saveToPrefs() {
        // Settings are written on the calling thread first, then the profile list is written by a
        // background job, so both keys are up to date only once that job has run.
        saveSettingsToPrefs()
        saveProfilesToPrefsAsync()
    }

    /**
     * Falls back to the first profile when the stored id is not in the list, so it returns null
     * only for an empty list.
     */
    fun getSelectedProfile(): VlessProfile? {
        val id = _selectedProfileId.value
        return _profiles.value.find { it.id == id } ?: _profiles.value.firstOrNull()
    }

    /**
     * An unknown id changes nothing; commit() blocks until the file is written, and holding the
     * save lock keeps a background snapshot from writing a selection between the flow update and
     * the commit.
     */
    fun selectProfile(profileId: String) {
        if (_profiles.value.any { it.id == profileId }) synchronized(profilesSaveLock) {
            _selectedProfileId.value = profileId
            prefs.edit()
                .putString("selected_profile_id", profileId)
                .commit()
        }
    }

    /**
     * Добавляет или обновляет профиль по ссылке, а затем выбирает его с синхронной записью выбора.
     */
    fun importAndSelectUriImmediate(rawUri: String): VlessProfile? {
        // Returns null when the text is not a single parsable URI; the returned object is the
        // parsed profile handed to addOrUpdateProfiles, not the stored copy, so its updatedAt and
        // carried-over ping fields can differ from the list entry.
        val profile = VlessConfigBuilder.parseUri(rawUri) ?: return null
        val addedOrUpdated = addOrUpdateProfiles(listOf(profile)).firstOrNull() ?: return null
        selectProfile(addedOrUpdated.id)
        return addedOrUpdated
    }

    /**
     * Each setter below updates its flow and then rewrites all settings through
     * saveSettingsToPrefs; none of them touches the profile list.
     */
    fun setStreamMode(mode: StreamMode) {
        _streamMode.value = mode
        saveSettingsToPrefs()
    }

    fun setSimultaneousDualLink(enabled: Boolean) {
        _simultaneousDualLink.value = enabled
        saveSettingsToPrefs()
    }

    fun setHotspotEnabled(enabled: Boolean) {
        _hotspotEnabled.value = enabled
        saveSettingsToPrefs()
    }

    fun setRootNatEnabled(enabled: Boolean) {
        _rootNatEnabled.value = enabled
        saveSettingsToPrefs()
    }

    /**
     * Returns the result of commit(), true once the value is on disk; unlike the other setters it
     * writes just this key and does it synchronously under prefsLock.
     */
    fun setDesiredVpnEnabled(enabled: Boolean): Boolean = synchronized(prefsLock) {
        _desiredVpnEnabled.value = enabled
        prefs.edit().putBoolean(KEY_DESIRED_VPN_ENABLED, enabled).commit()
    }

    fun setFilterOnlyAlive(enabled: Boolean) {
        _filterOnlyAlive.value = enabled
        saveSettingsToPrefs()
    }

    fun setSortByPing(enabled: Boolean) {
        _sortByPing.value = enabled
        saveSettingsToPrefs()
    }

    fun setFilterCountryQuery(query: String) {
        _filterCountryQuery.value = query
        saveSettingsToPrefs()
    }

    /**
     * add() returns false when the name is already present, which is the signal to remove it, so
     * one call flips the state.
     */
    fun toggleGroupCollapsed(groupName: String) {
        val set = _collapsedGroups.value.toMutableSet()
        if (!set.add(groupName)) {
            set.remove(groupName)
        }
        _collapsedGroups.value = set
        saveSettingsToPrefs()
    }

    /**
     * Profiles with a blank group are stored under the literal "Custom", so the collapsed set uses
     * that key for ungrouped profiles; expanding clears the whole set, including names of groups
     * that no longer exist.
     */
    fun setAllGroupsCollapsed(collapsed: Boolean) {
        if (collapsed) {
            val allGroups = _profiles.value.map { it.group.ifBlank { "Custom" } }.toSet()
            _collapsedGroups.value = allGroups
        } else {
            _collapsedGroups.value = emptySet()
        }
        saveSettingsToPrefs()
    }

    /**
     * Возвращает `true`, если профиль добавлен в `Избранное`, и `false`, если убран.
     */
    fun toggleFavorite(profileId: String): Boolean {
        // The id is not checked against the profile list; remove() returning true means the
        // profile was a favorite, so the result is false.
        val set = _favoriteProfileIds.value.toMutableSet()
        val nowFavorite = if (set.remove(profileId)) {
            false
        } else {
            set.add(profileId)
            true
        }
        _favoriteProfileIds.value = set
        saveSettingsToPrefs()
        return nowFavorite
    }

    /**
     * Самый быстро отвечающий по TCP-ping живой профиль (`pingMs > 0`) из текущего
     * списка, с учётом фильтра по стране. `null`, если живых профилей нет.
     */
    fun findFastestAliveProfile(countryQuery: String = ""): VlessProfile? {
        // Only positive pings count, so failures (-2) and unmeasured profiles (-1) are skipped.
        // Example: pings 120, -2 and 80 with an empty query give the profile with 80.
        val q = countryQuery.trim()
        return _profiles.value
            .filter { it.pingMs > 0 && (q.isEmpty() || VlessConfigBuilder.matchesCountryFilter(it, q)) }
            .minByOrNull { it.pingMs }
    }

    /**
     * Восстанавливает ранее удалённый профиль (Undo после удаления) — обратный к
     * [deleteProfile]. При необходимости восстанавливает выбор и избранное.
     */
    fun restoreProfile(
        profile: VlessProfile,
        restoreSelection: Boolean = false,
        restoreFavorite: Boolean = false
    ) {
        // Removing the tombstone keeps the next syncWithCloud from sending a deletion for a
        // profile that is back.
        deletedIds.remove(profile.id)

        // update() retries the lambda if the list changed meanwhile; the profile is left out when
        // an entry with the same id or URI exists, and otherwise goes to the front, not to its old
        // position.
        _profiles.update { currentList ->
            val alreadyExists = currentList.any { it.id == profile.id || it.rawUri == profile.rawUri }
            if (alreadyExists) {
                currentList
            } else {
                listOf(profile) + currentList
            }
        }

        // Compare-and-set loop: if another thread changed the favorites between the read and the
        // write, the read is repeated, so a concurrent change is not lost.
        if (restoreFavorite) {
            var current: Set<String>
            do {
                current = _favoriteProfileIds.value
            } while (!_favoriteProfileIds.compareAndSet(current, current + profile.id))
        }

        // Mirrors selectProfile: the flow and the synchronous commit happen under the save lock,
        // so a background snapshot cannot store the older selection in between.
        if (restoreSelection) synchronized(profilesSaveLock) {
            _selectedProfileId.value = profile.id
            prefs.edit().putString("selected_profile_id", profile.id).commit()
        }

        saveSettingsToPrefs()
        saveProfilesToPrefsAsync()
    }

    /**
     * Принимает строку с доменами, разделёнными запятой/точкой с запятой/переносом строки/пробелом,
     * и полностью заменяет ей список `excludedDomains`.
     */
    fun setExcludedDomainsFromText(rawText: String) {
        // Example: "a.com, b.com;a.com" splits into a.com, "", b.com and a.com, and the empty
        // piece and the duplicate are dropped, giving a.com and b.com.
        val normalized = rawText
            .split(',', ';', '\n', '\r', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        _excludedDomains.value = normalized
        saveSettingsToPrefs()
    }

    /**
     * Добавляет пресет доменов к существующим, удаляя дубликаты.
     */
    fun addExcludedDomainsPreset(presetDomains: List<String>) {
        // Existing domains come first, so presets only add names; trimming applies to the existing
        // entries too.
        val merged = (_excludedDomains.value + presetDomains)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        _excludedDomains.value = merged
        saveSettingsToPrefs()
    }

    fun clearExcludedDomains() {
        _excludedDomains.value = emptyList()
        saveSettingsToPrefs()
    }

    /**
     * Blank names are ignored; otherwise a present package is removed and an absent one is added.
     */
    fun toggleExcludedApp(packageName: String) {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return
        val set = _excludedApps.value.toMutableSet()
        if (!set.add(pkg)) {
            set.remove(pkg)
        }
        _excludedApps.value = set
        saveSettingsToPrefs()
    }

    fun setExcludedApps(packages: Set<String>) {
        _excludedApps.value = packages
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        saveSettingsToPrefs()
    }

    /**
     * An empty list never triggers a ping, and any profile with -1 always does. Otherwise only the
     * newest lastPingAt counts: if it is 11 minutes old the result is true, and one profile
     * measured a minute ago keeps it false.
     */
    fun shouldAutoPingOnLaunch(): Boolean {
        val currentList = _profiles.value
        if (currentList.isEmpty()) return false
        if (currentList.any { it.pingMs == -1 }) return true
        val lastPingAt = currentList.maxOfOrNull { it.lastPingAt } ?: 0L
        return System.currentTimeMillis() - lastPingAt > AUTO_PING_STALE_MS
    }

    /**
     * Отменяет активный ping-sweep: увеличивает runId, чтобы cleanup-блок прежней
     * корутины ничего не затёр, и выводит UI из состояния `isPinging=true`.
     *
     * Безопасно вызывать, когда пинга нет.
     */
    fun cancelPing() {
        // The cancelled sweep still runs its finally block, so results measured so far are flushed
        // and saved; only its progress updates are blocked by the new counter value.
        synchronized(pingLock) {
            pingRunSeq.incrementAndGet()
            activePingJob?.cancel()
            activePingJob = null
            _isPinging.value = false
            _pingProgress.value = PingProgressState()
        }
    }

    /**
     * Starts a sweep in repoScope and waits for it. Because the sweep belongs to repoScope,
     * cancelling the caller stops only the wait, not the sweep. With forceRestart false and a
     * sweep already running, it returns current counts at once without waiting.
     */
    suspend fun pingAllProfiles(
        targetGroup: String? = null,
        forceRestart: Boolean = true,
    ): PingSummary {
        // The group filter ignores case, unlike deleteSubscriptionGroup, which matches group names
        // exactly.
        val currentList = _profiles.value
        val targets = if (!targetGroup.isNullOrBlank()) {
            currentList.filter { it.group.equals(targetGroup, ignoreCase = true) }
        } else {
            currentList
        }

        // No targets means no sweep is started and neither the progress state nor a running sweep
        // is touched.
        if (targets.isEmpty()) return PingSummary(aliveCount = 0, totalCount = 0)

        // The early return inside synchronized leaves the whole function, which works because
        // synchronized is inline; the lock keeps the check, the cancel and the start in one step
        // against cancelPing.
        val activeJob = synchronized(pingLock) {
            if (!forceRestart && activePingJob?.isActive == true) {
                val currentAliveCount = targets.count { it.pingMs > 0 }
                return PingSummary(
                    aliveCount = currentAliveCount,
                    totalCount = targets.size,
                    cancelled = false,
                )
            }
            // The old job is cancelled and the counter raised under the same lock, so its later
            // progress checks fail while the new sweep's progress state is already set.
            activePingJob?.cancel()
            val runId = pingRunSeq.incrementAndGet()
            _isPinging.value = true
            _pingProgress.value = PingProgressState(
                isPinging = true,
                completed = 0,
                total = targets.size,
                alive = 0,
                targetGroup = targetGroup,
            )
            repoScope.async {
                executePingSweep(runId, targets, targetGroup)
            }.also { activePingJob = it }
        }

        return try {
            activeJob.await()
        } catch (_: CancellationException) {
            // Only a superseded sweep ends in a summary; the caller's own cancellation goes on.
            currentCoroutineContext().ensureActive()
            // Counts alive profiles from the current list, which already holds whatever the
            // cancelled sweep flushed in its finally block.
            val currentAliveCount =
                _profiles.value.count {
                    (targetGroup.isNullOrBlank() ||
                        it.group.equals(targetGroup, ignoreCase = true)) &&
                            it.pingMs > 0
                }
            PingSummary(
                aliveCount = currentAliveCount,
                totalCount = targets.size,
                cancelled = true,
            )
        }
    }

    /**
     * Многопоточный TCP-ping одного прогона по списку [targets].
     *
     * (1) [runId] позволяет cleanup-блоку отличить «свой» прогон от вытеснившего
     *     и не трогать UI-state, если уже запущен новый прогон.
     * (2) Профили с одинаковым `host:port` пингуются один раз; число одновременных
     *     замеров ограничено [pingSemaphore].
     * (3) При отмене результаты сбрасываются в профили и возвращается сводка
     *     с `cancelled = true`.
     */
    private suspend fun executePingSweep(
        runId: Long,
        targets: List<VlessProfile>,
        targetGroup: String?,
    ): PingSummary {
        // Keys are trimmed and lowercased, so "Host.com:443" and "host.com:443" share one
        // measurement; each profile still gets its own entry in pendingUpdates.
        val groupedTargets = targets.groupBy {
            EndpointKey(it.address.trim().lowercase(), it.port)
        }
        val totalCount = targets.size

        val progress = AtomicInteger(0)
        val alive = AtomicInteger(0)
        val pendingUpdates = ConcurrentHashMap<String, Int>()
        val lastFlushMillis = AtomicLong(System.currentTimeMillis())
        // Networks are looked up once per sweep, so a network change during a sweep applies from
        // the next sweep on.
        val physicalNetworks = findPhysicalNetworks()
        // The DNS cache lives only for one sweep, so a failed or changed resolution is retried
        // next time.
        val ipCache = ConcurrentHashMap<String, CompletableDeferred<InetAddress?>>()
        var completedNaturally = false

        try {
            // coroutineScope returns only after every endpoint job finishes, and cancelling the
            // sweep cancels all of them.
            coroutineScope {
                pingAllGroups(
                    this, LinkedHashMap(groupedTargets), runId, pendingUpdates, progress, alive,
                    totalCount, targetGroup, physicalNetworks, ipCache, lastFlushMillis,
                )
            }
            completedNaturally = true
        } catch (_: CancellationException) {
            completedNaturally = false
        } finally {
            // A forced flush applies the last partial batch even after cancellation, and the
            // snapshot save stores it; the UI state is reset only if no newer run or cancelPing
            // has raised the counter.
            flushPending(pendingUpdates, lastFlushMillis, force = true)
            saveProfilesSnapshotSync()
            synchronized(pingLock) {
                if (pingRunSeq.get() != runId) return@synchronized
                activePingJob = null
                _isPinging.value = false
                _pingProgress.value = PingProgressState()
            }
        }
        return PingSummary(
            aliveCount = alive.get(),
            totalCount = totalCount,
            cancelled = !completedNaturally
        )
    }

    // Применяет накопленные замеры к профилям пачками (по размеру или по времени).
    private fun flushPending(pendingUpdates: ConcurrentHashMap<String, Int>, lastFlushMillis: AtomicLong, force: Boolean) {
        // Applies pending results once 16 are queued or 250 ms have passed since the last flush.
        // Example: 5 queued results 300 ms after the last flush are applied; 5 results after 100
        // ms wait.
        if (pendingUpdates.isEmpty()) return

        val now = System.currentTimeMillis()
        val shouldFlush = force || pendingUpdates.size >= 16 || (now - lastFlushMillis.get() >= 250L)
        if (!shouldFlush) return

        val batch = HashMap<String, Int>()
        // Entries are moved one by one and removed; a result put during the loop either joins this
        // batch or stays queued for the next flush, so none is dropped.
        val iterator = pendingUpdates.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            batch[entry.key] = entry.value
            iterator.remove()
        }

        if (batch.isEmpty()) return
        lastFlushMillis.set(now)

        // Results for profiles removed from the list meanwhile match no entry and are discarded;
        // every updated profile gets the same lastPingAt.
        _profiles.update { snapshot ->
            snapshot.map { profile ->
                val newPing = batch[profile.id]
                if (newPing != null) {
                    profile.copy(pingMs = newPing, lastPingAt = now)
                } else {
                    profile
                }
            }
        }
    }

    /**
     * One job per endpoint; awaitAll waits for all and fails if any job throws.
     */
    private suspend fun pingAllGroups(
        scope: CoroutineScope,
        groupedEndpoints: LinkedHashMap<EndpointKey, List<VlessProfile>>,
        runId: Long,
        pendingUpdates: ConcurrentHashMap<String, Int>,
        completedCount: AtomicInteger,
        aliveCount: AtomicInteger,
        totalProfiles: Int,
        targetGroup: String?,
        physicalNetworks: List<Network>,
        dnsCache: ConcurrentHashMap<String, CompletableDeferred<InetAddress?>>,
        lastFlushMs: AtomicLong
    ) = groupedEndpoints.entries.map { (endpoint, profilesForEndpoint) ->
        scope.async(pingDispatcher) {
            // Each endpoint job runs on pingDispatcher, and pingEndpoint also takes a
            // pingSemaphore permit, so at most PING_CONCURRENCY measurements run at once.
            pingEndpoint(
                runId = runId,
                profilesForEndpoint = profilesForEndpoint,
                endpoint = endpoint,
                pendingUpdates = pendingUpdates,
                completedCount = completedCount,
                aliveCount = aliveCount,
                totalProfiles = totalProfiles,
                targetGroup = targetGroup,
                physicalNetworks = physicalNetworks,
                dnsCache = dnsCache,
                lastFlushMs = lastFlushMs
            )
        }
    }.awaitAll()

    /**
     * Measures one endpoint and records the latency for every profile that shares it; a failed
     * measurement records -2, which every caller treats as not alive.
     */
    private suspend fun pingEndpoint(
        runId: Long,
        profilesForEndpoint: List<VlessProfile>,
        endpoint: EndpointKey,
        pendingUpdates: ConcurrentHashMap<String, Int>,
        completedCount: AtomicInteger,
        aliveCount: AtomicInteger,
        totalProfiles: Int,
        targetGroup: String?,
        physicalNetworks: List<Network>,
        dnsCache: ConcurrentHashMap<String, CompletableDeferred<InetAddress?>>,
        lastFlushMs: AtomicLong
    ) {
        // Acquired before try, so finally releases only a permit actually taken, including on early
        // returns.
        pingSemaphore.acquire()
        try {
            // A newer sweep has started; drop this one's work.
            if (pingRunSeq.get() != runId) return
            // first() throws on an empty group; this profile's address stands for all.
            val representative = profilesForEndpoint.first()
            val host = representative.address.trim()
            val port = endpoint.port
            // The test hook replaces both DNS lookup and the TCP connect; otherwise the host is
            // resolved once per sweep and then measured.
            val latencyMs = endpointPingerForTest?.invoke(host, port) ?: run {
                val resolved = resolveHostCached(host, physicalNetworks, dnsCache)
                measureEndpointTcpPingMs(host, port, resolved, physicalNetworks)
            }
            // Re-checked after the slow ping so a superseded sweep records nothing.
            if (pingRunSeq.get() != runId) return

            for (profile in profilesForEndpoint) {
                // Keys are profile ids, so a profile appears once per batch; the latest value put
                // before a flush is the one applied.
                pendingUpdates[profile.id] = latencyMs
            }
            // Counts profiles, not endpoints: three profiles on one endpoint add 3.
            val done = completedCount.addAndGet(profilesForEndpoint.size)
            // Only positive latency counts as alive; otherwise the current total is reported.
            val alive = if (latencyMs > 0) aliveCount.addAndGet(profilesForEndpoint.size) else aliveCount.get()
            // Checked again so a stale sweep never overwrites newer progress.
            if (pingRunSeq.get() != runId) return
            _pingProgress.value = PingProgressState(
                isPinging = true,
                completed = done.coerceAtMost(totalProfiles),
                total = totalProfiles,
                alive = alive,
                targetGroup = targetGroup
            )
            // Non-forced, so most calls return without touching the list until a flush threshold
            // is reached.
            flushPending(pendingUpdates, lastFlushMs, force = false)
        } finally {
            pingSemaphore.release()
        }
    }

    /**
     * Физические (не VPN) сети с интернетом для пинга: активная сеть первой,
     * остальные по убыванию оценки (валидированная, Wi-Fi, сотовая).
     */
    private fun findPhysicalNetworks(): List<Network> {
        // Without a connectivity manager there is no network to bind to, and pings use unbound
        // sockets.
        val cm = connectivityManager ?: return emptyList()
        return try {
            // mutableSetOf keeps insertion order, so the active network stays first and the scored
            // networks follow it in score order.
            val result = mutableSetOf<Network>()

            cm.activeNetwork?.let { active ->
                val caps = cm.getNetworkCapabilities(active)
                val suitable = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                if (suitable) result += active
            }

            val scored = (cm.allNetworks ?: emptyArray())
                .asSequence()
                .filter { it !in result }
                .mapNotNull { net ->
                    val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                    val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val notVpn = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    if (!hasInternet || !notVpn) return@mapNotNull null
                    // Score example: a validated Wi-Fi network gets 15, a validated cellular one
                    // 13, an unvalidated cellular one 3; only the first two networks in the result
                    // are ever used by measureEndpointTcpPingMs.
                    val score = (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0) +
                            when {
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 5
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                                else -> 0
                            }
                    score to net
                }
                .sortedByDescending { it.first }
            scored.mapTo(result) { it.second }

            result.toList()
        } catch (_: Throwable) {
            // Any error from the connectivity calls gives an empty list, which makes pings fall
            // back to unbound sockets.
            emptyList()
        }
    }

    /**
     * Резолвинг хоста в один IP (IPv4 предпочтительно) через первую физическую сеть
     * в выделенном DNS-пуле; результаты дедуплицируются через [cache].
     */
    private suspend fun resolveHostCached(
        host: String,
        physicalNetworks: List<Network>,
        cache: ConcurrentHashMap<String, CompletableDeferred<InetAddress?>>,
    ): InetAddress? {
        // Square brackets are stripped so an IPv6 literal such as "[::1]" can be parsed; the
        // lowercased host is the cache key.
        val safeHost = host.trim().removePrefix("[").removeSuffix("]")
        if (safeHost.isEmpty()) return null
        val key = safeHost.lowercase()

        // The fast path returns a finished or pending lookup; putIfAbsent then ensures only the
        // first caller for a host resolves it while the others await its Deferred.
        cache[key]?.let { return it.await() }
        val deferred = CompletableDeferred<InetAddress?>()
        val winner = cache.putIfAbsent(key, deferred)
        if (winner != null) return winner.await()

        val resolved: InetAddress? = try {
            // Any string with a colon is treated as an IPv6 literal and sent to getByName without
            // the DNS timeout.
            val isLiteral = ipv4LiteralRegex.matches(safeHost) || safeHost.contains(":")
            if (isLiteral) {
                runCatching { InetAddress.getByName(safeHost) }.getOrNull()
            } else {
                // On timeout this gives null; the pool thread keeps blocking in getAllByName and
                // its late result goes to a Deferred nobody awaits.
                withTimeoutOrNull(PING_DNS_TIMEOUT_MS) {
                    val resultDeferred = CompletableDeferred<InetAddress?>()
                    dnsExecutor.execute {
                        val resolvedAddress = runCatching {
                            // Resolves through the first physical network, falling back to the
                            // system resolver when that throws or returns nothing; an IPv4 address
                            // is preferred over the first address of any other type.
                            val addrs = physicalNetworks.firstOrNull()
                                ?.runCatching { getAllByName(safeHost) }?.getOrNull()
                                ?.takeIf { it.isNotEmpty() }
                                ?: InetAddress.getAllByName(safeHost)
                            addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull()
                        }.getOrNull()
                        resultDeferred.complete(resolvedAddress)
                    }
                    resultDeferred.await()
                }
            }
        } catch (_: Exception) {
            null
        }
        // Completing the shared Deferred also releases every waiting caller, and a null result
        // stays cached for the sweep, so a failed host is not looked up again.
        deferred.complete(resolved)
        return resolved
    }

    // TCP-handshake ping: вторая сеть как запасная и повтор при быстром отказе.
    private fun measureEndpointTcpPingMs(
        host: String,
        port: Int,
        resolvedIp: InetAddress?,
        physicalNetworks: List<Network>,
    ): Int {
        // -2 marks failure here and in every attempt below, so the result is either -2 or a
        // positive number of milliseconds.
        if (host.isBlank() || port !in 1..65535 || resolvedIp == null) return -2
        val target = InetSocketAddress(resolvedIp, port)

        // Returns the ping and the elapsed time of one attempt; a socket from the network's
        // factory is bound to that network, and a null network or factory failure gives a plain
        // socket on the default route.
        fun tryConnect(network: Network?, attemptTimeoutMs: Int): Pair<Int, Long> {
            val start = System.nanoTime()
            var socket: Socket? = null
            return try {
                socket = network?.runCatching { socketFactory.createSocket() }?.getOrNull() ?: Socket()
                socket.tcpNoDelay = true
                socket.connect(target, attemptTimeoutMs)
                // coerceAtLeast(1) keeps a connect under one millisecond counted as alive, since
                // callers test for a value above zero.
                val durationMs = ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
                durationMs to durationMs.toLong()
            } catch (_: Exception) {
                -2 to ((System.nanoTime() - start) / 1_000_000L)
            } finally {
                runCatching { socket?.close() }
            }
        }

        // Order: first network with 1500 ms, then the second network with 1200 ms, then a 1000 ms
        // retry on the first only if the first failure took under 400 ms. Example: a refusal after
        // 50 ms is retried, a 1500 ms timeout is not, so the slowest path takes about 2700 ms.
        val (firstPing, firstDuration) = tryConnect(physicalNetworks.firstOrNull(), PING_CONNECT_TIMEOUT_MS)
        if (firstPing > 0) return firstPing

        physicalNetworks.getOrNull(1)?.let { anotherNetwork ->
            val (altPing, _) = tryConnect(anotherNetwork, PING_SECONDARY_TIMEOUT_MS)
            if (altPing > 0) return altPing
        }

        if (firstDuration < 400L) {
            val (retryPing, _) = tryConnect(physicalNetworks.firstOrNull(), PING_RETRY_TIMEOUT_MS)
            if (retryPing > 0) return retryPing
        }
        return -2
    }

    /**
     * Удаляет все профили группы [groupName] и возвращает количество удалённых.
     * Если среди них был выбранный профиль, выбирается первый оставшийся.
     */
    fun deleteSubscriptionGroup(groupName: String): Int {
        // Group names match exactly and case-sensitively; each removed id gets a tombstone, and
        // the return value equals the number of removed profiles.
        val current = _profiles.value.toMutableList()
        val before = current.size
        val toDelete = current.filter { it.group == groupName }
        if (toDelete.isEmpty()) return 0

        toDelete.forEach { deletedIds.add(it.id) }
        current.removeAll { it.group == groupName }
        _profiles.value = current
        // The selection moves to the first remaining profile only if it was in the deleted group.
        if (toDelete.any { it.id == _selectedProfileId.value }) {
            _selectedProfileId.value = current.firstOrNull()?.id ?: ""
        }
        saveToPrefs()
        return before - current.size
    }

    /**
     * Accepts any text the parser understands and returns only the first parsed profile, or null
     * when nothing parsed.
     */
    fun addOrUpdateProfileFromUri(rawUri: String, customName: String? = null): VlessProfile? {
        val parsedList = VlessConfigBuilder.parseManyFromAnyText(rawUri, customName)
        if (parsedList.isEmpty()) return null
        return addOrUpdateProfiles(parsedList).firstOrNull()
    }

    /**
     * Replaces entries matching by id or URI and appends the rest; a measured ping or lastPingAt
     * and a non-blank subscriptionUrl in the input win, otherwise the stored ones are kept. Every
     * touched profile gets updatedAt set to now, which makes it newer than older remote copies in
     * mergeRemoteResponse.
     */
    fun addOrUpdateProfiles(parsedList: List<VlessProfile>): List<VlessProfile> {
        if (parsedList.isEmpty()) return emptyList()

        val currentList = _profiles.value.toMutableList()
        val now = System.currentTimeMillis()

        parsedList.forEach { parsed ->
            val existingIndex = currentList.indexOfFirst { it.id == parsed.id || it.rawUri == parsed.rawUri }
            if (existingIndex >= 0) {
                val existing = currentList[existingIndex]
                currentList[existingIndex] = parsed.copy(
                    pingMs = if (parsed.pingMs != -1) parsed.pingMs else existing.pingMs,
                    lastPingAt = if (parsed.lastPingAt > 0) parsed.lastPingAt else existing.lastPingAt,
                    subscriptionUrl = parsed.subscriptionUrl.ifBlank { existing.subscriptionUrl },
                    updatedAt = now
                )
            } else {
                currentList.add(parsed.copy(updatedAt = now))
            }
        }

        _profiles.value = currentList

        // If the current selection is missing, the first input with a routable host is selected,
        // else the first input; first() cannot throw because the list was checked to be non-empty.
        val currentActiveId = _selectedProfileId.value
        if (currentList.any { it.id == currentActiveId }) {
            saveToPrefs()
        } else {
            val fallback = parsedList.firstOrNull { VlessConfigBuilder.isRoutableServerHost(it.address) }
                ?: parsedList.first()
            _selectedProfileId.value = fallback.id
            saveToPrefs()
        }

        // Returns the input list, not the stored copies.
        return parsedList
    }

    /**
     * Tries the text itself first; only a subscription URL whose text yields no profiles is
     * fetched. Both paths add the profiles and then wait for a ping sweep before returning, so the
     * call lasts until that sweep ends.
     */
    suspend fun importFromInputOrUrl(
        rawInput: String,
        customName: String? = null,
    ): ProfileImportResult = withContext(Dispatchers.IO) {
        val content = rawInput.trim()
        if (content.isBlank()) {
            return@withContext ProfileImportResult(0, null, "Введите или вставьте ссылку vless:// или https://")
        }

        val isLikelySubscriptionUrl = VlessConfigBuilder.isHttpSubscriptionUrl(content)

        // Сначала пробуем обычный разбор текста (vless://, Base64, JSON)
        val directProfiles = VlessConfigBuilder.parseManyFromAnyText(content, customName)
        if (isLikelySubscriptionUrl && directProfiles.isEmpty()) {
            val urlInput = content.lines().firstOrNull { line ->
                val trimmed = line.trim()
                trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith("http://", ignoreCase = true)
            }?.trim() ?: content

            val inlineName = runCatching {
                Uri.parse(urlInput).fragment?.takeIf { it.isNotBlank() }
            }.getOrNull() ?: customName

            val fetched = fetchSubscriptionBody(urlInput)
                ?: return@withContext ProfileImportResult(0, null, "Не удалось загрузить конфигурацию по https:// ссылке")
            val (body, profileTitle) = fetched
            val subLabel = runCatching {
                Uri.parse(urlInput).host?.removePrefix("www.")?.takeIf { it.isNotBlank() }?.let { host -> "Подписка • $host" }
            }.getOrNull()
            // Name priority: custom name, then the profile-title header, then the URL fragment,
            // then the host label, then the fixed default. Example: a URL ending in "#Mine" with
            // no header and no custom name gives "Mine".
            val subName = when {
                !customName.isNullOrBlank() -> customName
                else -> profileTitle ?: inlineName ?: subLabel ?: "Подписка HTTPS"
            }
            val subscriptionProfiles = VlessConfigBuilder.parseManyFromAnyText(body, subName, null, urlInput)
            if (subscriptionProfiles.isEmpty()) {
                return@withContext ProfileImportResult(0, null, "Ссылка https:// открыта, но внутри не найдено VLESS-конфигураций")
            }
            val added = addOrUpdateProfiles(subscriptionProfiles)
            // Pings only the group whose name equals subName, ignoring case; a failure of the ping
            // does not fail the import.
            runCatching { pingAllProfiles(subName) }
            val summary = if (added.size == 1) {
                "Добавлен по https://: ${added.first().name}"
            } else {
                "Подписка «$subName»: ${added.size} серверов"
            }
            return@withContext ProfileImportResult(
                addedCount = added.size,
                firstProfile = added.firstOrNull(),
                message = summary
            )
        }

        // Reached when the input is not a subscription URL and no profile parsed.
        if (directProfiles.isEmpty()) {
            // HTTPS без распарсенных профилей уже обработан выше; здесь — неизвестный формат ввода.
            return@withContext ProfileImportResult(0, null, "Не распознан формат ссылки (поддерживаются vless://, https://, Base64 и JSON)")
        }

        val saved = addOrUpdateProfiles(directProfiles)
        // Pings every profile with forceRestart true, so a sweep already running is replaced.
        runCatching { pingAllProfiles() }

        ProfileImportResult(
            addedCount = saved.size,
            firstProfile = saved.firstOrNull(),
            message = if (saved.size == 1) {
                "Профиль добавлен: ${saved.first().name}"
            } else {
                "Импортировано профилей: ${saved.size} (${saved.first().name})"
            }
        )
    }

    /**
     * Загружает тело подписки (через туннель, если VPN запущен, затем напрямую)
     * и название из заголовка `profile-title`.
     */
    private fun fetchSubscriptionBody(url: String): Pair<String, String?>? {
        // When the VPN service runs, the request goes through the tunnel's local proxy first and
        // then directly; the first client giving a successful, non-blank response wins. The calls
        // block, so callers must be off the main thread.
        val httpClients = if (DrateLinVpnService.isRunning()) {
            listOf(tunnelHttpClient, directHttpClient)
        } else {
            listOf(directHttpClient)
        }

        for (client in httpClients) {
            try {
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("User-Agent", "DrateLinVPN/2.8 (v2rayNG/1.8.23; ClashMeta; Android)")
                    .header("Accept", "*/*")
                // A fixed cookie header is added only when the URL contains that host string.
                if (url.contains("vpnsync.example", ignoreCase = true)) {
                    requestBuilder.header("Cookie", BEGET_COOKIE)
                }

                // use() closes each response; return@use on a failed or blank response falls
                // through to the next client, and null is returned when all fail.
                client.newCall(requestBuilder.build()).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val rawBody = response.body.string().trim()
                    if (rawBody.isBlank()) return@use

                    val profileTitle =
                        parseSubscriptionTitleHeader(response.header("profile-title"))
                    return Pair(rawBody, profileTitle)
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Возвращает название из HTTP-заголовка, декодируя префикс `base64:`. */
    private fun parseSubscriptionTitleHeader(rawHeader: String?): String? {
        // A plain header value is returned as is; a value starting with "base64:" is decoded as
        // UTF-8, and a decode error or blank result gives null.
        val headerValue = rawHeader?.trim()
        if (headerValue.isNullOrBlank()) return null
        if (!headerValue.startsWith("base64:", ignoreCase = true)) return headerValue
        return runCatching {
            String(
                Base64.decode(headerValue.substringAfter(":"), Base64.DEFAULT),
                Charsets.UTF_8
            ).trim()
        }
            .getOrNull()
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Returns false and saves nothing when no profile has the id; otherwise it adds a tombstone,
     * drops the id from favorites, and moves a matching selection to the first remaining profile.
     */
    fun deleteProfile(profileId: String): Boolean {
        val currentList = _profiles.value.toMutableList()
        val removed = currentList.removeAll { it.id == profileId }
        if (removed) {
            deletedIds.add(profileId)
            _profiles.value = currentList

            // Убираем удалённый id из набора `Избранное`.
            if (_favoriteProfileIds.value.contains(profileId)) {
                var cleaned: Set<String>
                do {
                    cleaned = _favoriteProfileIds.value
                } while (!_favoriteProfileIds.compareAndSet(cleaned, cleaned - profileId))
            }

            if (_selectedProfileId.value == profileId) {
                _selectedProfileId.value = currentList.firstOrNull()?.id ?: ""
            }
            saveToPrefs()
        }
        return removed
    }

    /**
     * Обрабатывает Deep Link callback с данными авторизации.
     */
    fun handleDeepLinkAuth(token: String, email: String, displayName: String) {
        // A blank token changes nothing. A blank email is replaced by a fixed label, and the
        // display name falls back to the email's local part; with both blank the name stays empty.
        // userId is not set here, so it becomes empty.
        if (token.isBlank()) return
        val cleanEmail = email.ifBlank { "Google Account" }
        val cleanName = displayName.ifBlank { email.substringBefore("@") }
        val now = System.currentTimeMillis()

        _cloudUser.value = CloudUserState(
            isAuthenticated = true,
            token = token,
            email = cleanEmail,
            displayName = cleanName,
            lastSyncTimeMs = now,
            syncStatusText = "Авторизован через Google ($email)"
        )
        saveToPrefs()
    }

    /**
     * The email is trimmed, lowercased and must contain "@", or the result is false. Any failed
     * request, error response or exception falls through to the local branch below, so every email
     * that passes the check returns true.
     */
    suspend fun signInWithGoogleAccount(emailInput: String, displayNameInput: String): Boolean = withContext(Dispatchers.IO) {
        val email = emailInput.trim().lowercase()
        if (email.isBlank() || !email.contains("@")) return@withContext false
    
        val displayName = displayNameInput.trim().ifBlank { email.substringBefore("@") }
    
        try {
            val payload = JSONObject().apply {
                put("email", email)
                put("displayName", displayName)
                // String.hashCode is fixed for a given string, so the same email always produces
                // the same id here and in the derived tokens below.
                put("googleId", "android_${email.hashCode()}")
                put("deviceName", Build.MODEL ?: "Android")
            }
            val req = Request.Builder()
                .url("https://cloud.example/api/v1/vpn/auth/google")
                .header("Cookie", BEGET_COOKIE)
                .header("Content-Type", "application/json")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        
            directHttpClient.newCall(req).execute().use { resp ->
                val body = resp.body.string()
                if (resp.isSuccessful && body.isNotBlank()) {
                    val json = JSONObject(body)
                    // A response without a token gets a local token derived from the email; a
                    // missing user object keeps the entered email and name.
                    val token = json.optString("token", "ilvpn_local_${email.hashCode()}")
                    val userObj = json.optJSONObject("user")
                    _cloudUser.value = CloudUserState(
                        isAuthenticated = true,
                        token = token,
                        userId = userObj?.optString("userId") ?: "",
                        email = userObj?.optString("email", email) ?: email,
                        displayName = userObj?.optString("displayName", displayName) ?: displayName,
                        lastSyncTimeMs = System.currentTimeMillis(),
                        syncStatusText = "Синхронизировано с cloud.example",
                    )
                    // Remote profiles are merged before saving, so the saved list already holds
                    // them; the profile list itself is written by the background save.
                    mergeRemoteResponse(json)
                    saveToPrefs()
                    return@withContext true
                }
            }
        } catch (e: Exception) {
            // fallback
        }

        _cloudUser.value = CloudUserState(
            isAuthenticated = true,
            token = "ilvpn_cached_${email.hashCode()}",
            email = email,
            displayName = displayName,
            lastSyncTimeMs = System.currentTimeMillis(),
            syncStatusText = "Аккаунт привязан ($email)",
        )
        saveToPrefs()
        true
    }

    /**
     * Three stages: a sync POST that merges the reply and returns true; on failure a status GET
     * that only sets the status text and returns false; and if both fail, an offline status text
     * and false.
     */
    suspend fun syncWithCloud(): Boolean = withContext(Dispatchers.IO) {
        val currentUser = _cloudUser.value

        // 1. POST /api/v1/vpn/sync (профили, настройки и отметки удаления)
        try {
            val listArray = JSONArray()
            val currentProfiles = _profiles.value
            // Ping results and subscription URLs are not sent, only identity, URI, group, default
            // flag and updatedAt.
            currentProfiles.forEach { profile ->
                listArray.put(
                    JSONObject().apply {
                        put("id", profile.id)
                        put("name", profile.name)
                        put("uri", profile.rawUri)
                        put("group", profile.group)
                        put("isDefault", profile.isDefault)
                        put("updatedAt", profile.updatedAt)
                    }
                )
            }

            val deletedArray = JSONArray()
            // The tombstones are copied under the set's monitor; the set is cleared only after a
            // successful response has been merged.
            val deletedIdsCopy = synchronized(deletedIds) { deletedIds.toList() }
            deletedIdsCopy.forEach { id ->
                deletedArray.put(id)
            }

            val payload = JSONObject().apply {
                put("deviceName", Build.MODEL ?: "Android")
                put("clientUpdatedAt", System.currentTimeMillis())
                put("replaceAll", false)
                put("deletedIds", deletedArray)
                put("profiles", listArray)
                put("settings", JSONObject().apply {
                    put("streamMode", _streamMode.value.name)
                    put("dualPathEnabled", _simultaneousDualLink.value)
                    put("autoHealEnabled", true)
                })
            }

            val request = Request.Builder()
                .url("$BASE_API_URL/sync")
                .header("Cookie", BEGET_COOKIE)
                .header("Content-Type", "application/json")
                .apply {
                    // Without a stored token the request is sent with no Authorization header.
                    val tokenToUse = currentUser.token
                    if (tokenToUse.isNotBlank()) {
                        header("Authorization", "Bearer $tokenToUse")
                    }
                }
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            directHttpClient.newCall(request).execute().use {
                val jsonText = it.body.string()
                if (it.isSuccessful && jsonText.isNotBlank()) {
                    val json = JSONObject(jsonText)
                    mergeRemoteResponse(json)

                    // Очищаем отметки удаления после успешной синхронизации
                    deletedIds.clear()

                    // Counted after the merge, so the status shows local plus newly received
                    // profiles.
                    val finalProfilesCount = _profiles.value.size
                    _cloudUser.value = _cloudUser.value.copy(
                        lastSyncTimeMs = System.currentTimeMillis(),
                        syncStatusText = "Облако cloud.vpnsync.example синхронизировано ($finalProfilesCount проф.)"
                    )
                    saveToPrefs()
                    return@withContext true
                }
            }
        } catch (_: Exception) {
        }

        // 2. Если синк не прошел, запрашиваем базовый статус облака
        try {
            val statusRequest = Request.Builder()
                .url("$BASE_API_URL/status")
                .header("Cookie", BEGET_COOKIE)
                .get()
                .build()

            // The response code only picks the status text; this stage returns false either way.
            directHttpClient.newCall(statusRequest).execute().use { response ->
                _cloudUser.value = _cloudUser.value.copy(
                    syncStatusText = if (response.isSuccessful) {
                        "Шлюз cloud.vpnsync.example доступен"
                    } else {
                        "Локальный кэш профилей активен"
                    }
                )
                return@withContext false
            }
        } catch (_: Exception) {
            // Нет доступа — работаем офлайн
        }

        // 3. Полный Офлайн!
        _cloudUser.value = _cloudUser.value.copy(
            syncStatusText = "Офлайн • Локальные профили сохранены"
        )
        false
    }

    /** Применяет профили, присланные сервером (Last Write Wins по `updatedAt`). */
    private fun mergeRemoteResponse(json: JSONObject) {
        // A reply without a profiles array leaves the list untouched. Local profiles missing from
        // the reply are kept, so this merge only adds or replaces.
        val profilesArray = json.optJSONArray("profiles") ?: return
        val currentList = _profiles.value.associateBy { it.id }.toMutableMap()

        for (i in 0 until profilesArray.length()) {
            val item = profilesArray.optJSONObject(i) ?: continue
            val uri = item.optString("uri")
            val name = item.optString("name")
            val id = item.optString("id")

            // Entries with a blank URI or one that fails parsing are skipped.
            if (uri.isNotBlank()) {
                val parsed = VlessConfigBuilder.parseUri(uri, name) ?: continue
                val targetId = id.ifBlank { parsed.id }
                // A missing remote updatedAt becomes now, so that entry replaces the local one.
                // Ties go to the remote side: local 1000 and remote 1000 gives the remote copy.
                val remoteUpdate = item.optLong("updatedAt", System.currentTimeMillis())
                val localProfile = currentList[targetId]

                if (localProfile == null || remoteUpdate >= localProfile.updatedAt) {
                    // Local ping fields and a local subscription URL are kept when the remote
                    // entry lacks them; new ids keep the map's insertion order and go to the end
                    // of the list.
                    currentList[targetId] = parsed.copy(
                        id = targetId,
                        group = item.optString("group", parsed.group),
                        subscriptionUrl = item.optString("subscriptionUrl", "").ifBlank { localProfile?.subscriptionUrl ?: "" },
                        updatedAt = remoteUpdate,
                        pingMs = localProfile?.pingMs ?: parsed.pingMs,
                        lastPingAt = localProfile?.lastPingAt ?: parsed.lastPingAt
                    )
                }
            }
        }
        _profiles.value = currentList.values.toList()
    }

    /**
     * The default state has a blank token, and saveToPrefs writes those blanks over the stored
     * credentials; tombstones and profiles are kept.
     */
    fun signOut() {
        _cloudUser.value = CloudUserState(syncStatusText = "Вышли из аккаунта")
        saveToPrefs()
    }

    companion object {
        private const val KEY_DESIRED_VPN_ENABLED = "desired_vpn_enabled"
        // Автопинг при старте, если последний замер старше 10 минут.
        private const val AUTO_PING_STALE_MS = 10 * 60 * 1000L
        // Таймауты TCP-подключения: первая попытка, повтор и запасная сеть.
        private const val PING_CONNECT_TIMEOUT_MS = 1500
        /**
         * The retry timeout is used only after a first failure under 400 ms; the secondary one is
         * for the second physical network.
         */
        private const val PING_RETRY_TIMEOUT_MS = 1000
        private const val PING_SECONDARY_TIMEOUT_MS = 1200
        // Ограничение на DNS-резолв, который может зависать.
        private const val PING_DNS_TIMEOUT_MS = 1500L
        // Число одновременных замеров пинга.
        private const val PING_CONCURRENCY = 32

        /**
         * Base of the sync and status endpoints used by syncWithCloud.
         */
        const val BASE_API_URL = "https://cloud.vpnsync.example/api/v1/vpn"
        private const val BEGET_COOKIE = "beget=begetok"

        // Ленивый синглтон с double-checked locking
        @Volatile
        private var INSTANCE: CloudSyncRepository? = null

        /**
         * The first call creates the instance from that context's application context; later calls
         * return the same instance whatever context they pass.
         */
        fun getInstance(context: Context): CloudSyncRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CloudSyncRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
