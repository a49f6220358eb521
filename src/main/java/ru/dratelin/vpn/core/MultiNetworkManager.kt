/*
 * Tracks one Wi-Fi and one cellular network outside the VPN, keeps live metrics for each in a
 * state flow, and opens sockets bound to either network. start stores the relay endpoint, tears
 * down any earlier run with stop, registers one callback per transport under a fresh callbackGate
 * session, scans networks already up and launches a loop that times TCP connects to the relay.
 * Callbacks, scans and probes carry the session id they were started with and drop their results
 * once the gate no longer treats that id as current, so work from an earlier start cannot
 * overwrite newer state. networkLock guards the network and callback fields; each RTT history
 * deque is locked together with its outcome deque.
 */
package ru.dratelin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * onChannelStateChanged gets true after an accepted availability and false after an accepted loss.
 * onChannelLinkPropertiesChanged fires only when an update changes the interface name or local
 * address. Both run on whichever thread delivers the callback or runs the scan.
 */
class MultiNetworkManager(
    context: Context,
    private val onChannelStateChanged: (RadioChannelType, Boolean) -> Unit = { _, _ -> },
    private val onChannelLinkPropertiesChanged: (RadioChannelType) -> Unit = {}
) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Assigned only under networkLock but read without it by probes and socket opening; @Volatile
    // makes those reads see the latest assignment. Null while no accepted Wi-Fi network is
    // tracked.
    @Volatile
    var wifiNetwork: Network? = null
        private set

    @Volatile
    var cellularNetwork: Network? = null
        private set

    // Discards any uncaught exception from the probe coroutine, so a failure ends only that
    // coroutine. SupervisorJob keeps the scope's other children running.
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + exceptionHandler)
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    private var cellCallback: ConnectivityManager.NetworkCallback? = null
    private var probeJob: Job? = null

    private val _wifiMetrics = MutableStateFlow(RadioChannelMetrics(RadioChannelType.WIFI))
    val wifiMetrics: StateFlow<RadioChannelMetrics> = _wifiMetrics.asStateFlow()

    private val _cellularMetrics = MutableStateFlow(RadioChannelMetrics(RadioChannelType.CELLULAR))
    val cellularMetrics: StateFlow<RadioChannelMetrics> = _cellularMetrics.asStateFlow()

    // Holds up to 12 successful RTT samples per channel for jitter. The outcome deques hold up to
    // 20 success flags for loss. The constructor argument is only an initial capacity;
    // recordProbeResult enforces the caps.
    private val wifiRttHistory = ArrayDeque<Int>(12)
    private val cellRttHistory = ArrayDeque<Int>(12)

    private val wifiOutcomes = ArrayDeque<Boolean>(20)
    private val cellOutcomes = ArrayDeque<Boolean>(20)
    private val callbackGate = NetworkCallbackGate<Network>()
    // Lets callers tag later calls, such as updateBridgeStats(expectedSession), with the session
    // that was current when they began.
    val callbackSessionId: Long
        get() = callbackGate.currentSession()
    private val networkLock = Any()

    // While this is blank, probeBothChannelsOnce returns at once, so no probing happens.
    @Volatile private var relayTargetHost: String = ""
    @Volatile private var relayTargetPort: Int = 443
    // Set from outside; it picks a 4 s or a 20 s pause between probe-loop cycles.
    @Volatile var isScreenInteractive: Boolean = true

    fun start(targetHost: String, targetPort: Int) {
        relayTargetHost = targetHost
        relayTargetPort = targetPort
        // Runs after the endpoint is stored because stop leaves the endpoint alone. It invalidates
        // the previous session and unregisters its callbacks before the new session begins.
        stop()
        val wifiRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cellRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        // Each callback captures this id, so its later events can be told apart from those of a
        // newer session.
        val sessionId: Long
        synchronized(networkLock) {
            sessionId = callbackGate.startNewSession()
            wifiCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = handleNetworkAvailable(network, RadioChannelType.WIFI, sessionId)
                override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) = handleLinkProperties(network, link, RadioChannelType.WIFI, sessionId)
                override fun onLost(network: Network) = handleNetworkLost(network, RadioChannelType.WIFI, sessionId)
            }.also { callback ->
                // If the network request is refused, fall back to passively listening for it
                try {
                    connectivityManager.requestNetwork(wifiRequest, callback)
                } catch (e: Throwable) {
                    // A failure of the fallback is also ignored. That channel can then be found
                    // only by scanExistingNetworks.
                    runCatching { connectivityManager.registerNetworkCallback(wifiRequest, callback) }
                }
            }

            cellCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = handleNetworkAvailable(network, RadioChannelType.CELLULAR, sessionId)
                override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) = handleLinkProperties(network, link, RadioChannelType.CELLULAR, sessionId)
                override fun onLost(network: Network) = handleNetworkLost(network, RadioChannelType.CELLULAR, sessionId)
            }.also { callback ->
                try {
                    connectivityManager.requestNetwork(cellRequest, callback)
                } catch (e: Throwable) {
                    runCatching { connectivityManager.registerNetworkCallback(cellRequest, callback) }
                }
            }
        }
        // The synchronous scan lets networks that are already up be assigned before start returns.
        // The coroutine repeats the scan on the IO dispatcher.
        scanExistingNetworks(sessionId)

        probeJob = scope.launch {
            scanExistingNetworks(sessionId)
            probeBothChannelsOnce(sessionId)
            // Probing runs every cycle when VlessConfigBuilder.isDrateLinHost is true for the
            // relay host, and otherwise every third cycle. With the screen on that is every 12 s
            // (3 × 4 s); with it off, every 60 s.
            var cycleCount = 0
            while (isActive) {
                // Poll less often while the screen is off
                delay(if (isScreenInteractive) 4000L else 20000L)
                // Ends the loop once stop or a newer start has replaced this session.
                if (!callbackGate.isCurrent(sessionId)) return@launch
                // A rescan happens only while at least one channel is missing.
                if (wifiNetwork == null || cellularNetwork == null) scanExistingNetworks(sessionId)
                cycleCount++
                if (VlessConfigBuilder.isDrateLinHost(relayTargetHost) || cycleCount % 3 == 0) {
                    probeBothChannelsOnce(sessionId)
                }
            }
        }
    }

    // Sets the channel field only if the gate accepts the event under the lock. Link details are
    // read outside the lock, and ownership is checked again before notifying. A loss or a new
    // session arriving in between therefore suppresses the true notification.
    private fun handleNetworkAvailable(network: Network, type: RadioChannelType, callbackSession: Long) {
        val accepted = synchronized(networkLock) {
            if (!callbackGate.onAvailable(type, network, callbackSession)) return@synchronized false
            if (type == RadioChannelType.WIFI) wifiNetwork = network else cellularNetwork = network
            true
        }
        if (!accepted) return
        updateLinkDetails(network, type, available = true, callbackSession = callbackSession)
        if (callbackGate.owns(type, network, callbackSession)) onChannelStateChanged(type, true)
    }

    private fun handleNetworkLost(network: Network, type: RadioChannelType, callbackSession: Long) {
        val accepted = synchronized(networkLock) {
            if (!callbackGate.onLost(type, network, callbackSession)) return@synchronized false
            if (type == RadioChannelType.WIFI) wifiNetwork = null else cellularNetwork = null
            true
        }
        // Stale-session losses still clear the field above but leave the metrics and the listener
        // untouched.
        if (!accepted || !callbackGate.isCurrent(callbackSession)) return
        if (type == RadioChannelType.WIFI) {
            // Only the availability, RTT and socket fields are reset, and localIp becomes a fixed
            // placeholder text. Byte counters, jitter, loss and RTT history keep their values.
            _wifiMetrics.value = _wifiMetrics.value.copy(localIp = "Отключён", isAvailable = false, rttMs = -1, activeSockets = 0, preWarmedSockets = 0)
        } else {
            _cellularMetrics.value = _cellularMetrics.value.copy(localIp = "Отключён", isAvailable = false, rttMs = -1, activeSockets = 0, preWarmedSockets = 0)
        }
        onChannelStateChanged(type, false)
    }

    private fun handleLinkProperties(
        network: Network,
        linkProperties: LinkProperties,
        type: RadioChannelType,
        callbackSession: Long
    ) {
        if (!callbackGate.owns(type, network, callbackSession)) return
        val previous = if (type == RadioChannelType.WIFI) _wifiMetrics.value else _cellularMetrics.value
        applyLinkProperties(network, linkProperties, type, available = true, previous.estimatedLinkKbps, callbackSession)
        val updated = if (type == RadioChannelType.WIFI) _wifiMetrics.value else _cellularMetrics.value
        if (callbackGate.owns(type, network, callbackSession) &&
            (previous.interfaceName != updated.interfaceName || previous.localIp != updated.localIp)) {
            onChannelLinkPropertiesChanged(type)
        }
    }

    // Only changes the target for later probes. Nothing restarts, and existing sockets are left as
    // they are.
    fun updateRelayEndpoint(host: String, port: Int) {
        relayTargetHost = host
        relayTargetPort = port
    }

    // The linked set puts the active network first and removes duplicates. Only networks with both
    // NOT_VPN and INTERNET count. A network is taken only for a channel whose field is still null,
    // so a tracked network is never replaced here. Any exception from ConnectivityManager ends the
    // scan silently.
    private fun scanExistingNetworks(callbackSession: Long) {
        if (!callbackGate.isCurrent(callbackSession)) return
        runCatching {
            val seen = linkedSetOf<Network>()
            connectivityManager.activeNetwork?.let(seen::add)
            for (network in connectivityManager.allNetworks) seen += network
            for (network in seen) {
                if (!callbackGate.isCurrent(callbackSession)) break
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue
                }
                val type = synchronized(networkLock) {
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && wifiNetwork == null -> RadioChannelType.WIFI
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && cellularNetwork == null -> RadioChannelType.CELLULAR
                        else -> null
                    }
                } ?: continue
                handleNetworkAvailable(network, type, callbackSession)
            }
        }
    }

    private fun updateLinkDetails(network: Network, type: RadioChannelType, available: Boolean, callbackSession: Long) {
        if (!callbackGate.owns(type, network, callbackSession)) return
        val linkProperties = runCatching { connectivityManager.getLinkProperties(network) }.getOrNull()
        val nc = runCatching { connectivityManager.getNetworkCapabilities(network) }.getOrNull()
        // Uses the reported downstream bandwidth if capabilities exist, otherwise 45000 for Wi-Fi
        // or 18000 for cellular. The value is then clamped to 1000–1,000,000 kbps: a report of 500
        // becomes 1000, and 2,000,000 becomes 1,000,000.
        val linkKbps = (nc?.linkDownstreamBandwidthKbps ?: if (type == RadioChannelType.WIFI) 45000 else 18000).coerceIn(1000, 1_000_000)
        if (linkProperties != null) applyLinkProperties(network, linkProperties, type, available, linkKbps, callbackSession)
        else if (callbackGate.owns(type, network, callbackSession)) {
            // Without link properties, a default interface name is stored and localIp keeps its
            // previous value.
            val iface = if (type == RadioChannelType.WIFI) "wlan0" else "rmnet_data0"
            if (type == RadioChannelType.WIFI)
                _wifiMetrics.value = _wifiMetrics.value.copy(interfaceName = iface, isAvailable = available, estimatedLinkKbps = linkKbps)
            else _cellularMetrics.value = _cellularMetrics.value.copy(interfaceName = iface, isAvailable = available, estimatedLinkKbps = linkKbps)
        }
    }

    // A caller that omits linkKbps stores 25000 as estimatedLinkKbps. handleLinkProperties keeps the
    // bandwidth already taken from the capabilities.
    private fun applyLinkProperties(network: Network, lp: LinkProperties, type: RadioChannelType, available: Boolean, linkKbps: Int = 25000, callbackSession: Long) {
        if (!callbackGate.owns(type, network, callbackSession)) return
        // Picks the first non-loopback IPv4 address. Failing that, it takes the first address that
        // is neither loopback nor link-local, and otherwise a fixed placeholder text. With fe80::1
        // and 2001:db8::5 only, the result is 2001:db8::5.
        val iface = lp.interfaceName ?: if (type == RadioChannelType.WIFI) "wlan0" else "rmnet_data0"
        val ipv4 = lp.linkAddresses.map { it.address }.filterIsInstance<Inet4Address>().firstOrNull { !it.isLoopbackAddress }?.hostAddress
        val ip = ipv4 ?: lp.linkAddresses.map { it.address }.firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }?.hostAddress ?: "Активен"
        if (type == RadioChannelType.WIFI)
            _wifiMetrics.value = _wifiMetrics.value.copy(interfaceName = iface, localIp = ip, isAvailable = available, estimatedLinkKbps = linkKbps)
        else _cellularMetrics.value = _cellularMetrics.value.copy(interfaceName = iface, localIp = ip, isAvailable = available, estimatedLinkKbps = linkKbps)
    }

    // The session defaults to the one current at call time. Channels are probed one after the
    // other, Wi-Fi first, with connect timeouts of 1600 ms and 2600 ms, so one pass can take over
    // 4 s plus DNS. A missing channel is marked unavailable with rttMs -1, and its history is left
    // as it is.
    suspend fun probeBothChannelsOnce(callbackSession: Long = callbackGate.currentSession()) = withContext(Dispatchers.IO) {
        if (!callbackGate.isCurrent(callbackSession) || relayTargetHost.isBlank()) return@withContext
        for (type in listOf(RadioChannelType.WIFI, RadioChannelType.CELLULAR)) {
            val network = if (type == RadioChannelType.WIFI) wifiNetwork else cellularNetwork
            if (network != null) {
                val current = if (type == RadioChannelType.WIFI) _wifiMetrics.value else _cellularMetrics.value
                // A channel carrying traffic already has a live RTT; reuse it instead of opening a probe socket
                if (current.activeSockets > 0 && current.rttMs > 0) {
                    recordProbeResult(type, current.rttMs, callbackSession)
                } else {
                    measureTcpRtt(network, relayTargetHost, relayTargetPort,
                        if (type == RadioChannelType.WIFI) 1600 else 2600).let { recordProbeResult(type, it, callbackSession) }
                }
            } else if (callbackGate.isCurrent(callbackSession)) {
                if (type == RadioChannelType.WIFI) _wifiMetrics.value = _wifiMetrics.value.copy(isAvailable = false, rttMs = -1)
                else _cellularMetrics.value = _cellularMetrics.value.copy(isAvailable = false, rttMs = -1)
            }
        }
    }

    // Resolves through the network's own DNS and prefers an IPv4 address. If network is null, the
    // lookup fails or it returns nothing, it falls back to InetSocketAddress(host, port), which
    // resolves through the default resolver rather than the given network.
    private fun resolveEndpointOnNetwork(network: Network?, host: String, port: Int): InetSocketAddress {
        val trimmed = host.trim()
        val resolved = runCatching {
            network?.getAllByName(trimmed)?.let { addrs -> addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull() }
        }.getOrNull()
        return if (resolved != null) InetSocketAddress(resolved, port) else InetSocketAddress(trimmed, port)
    }

    // Returns true as soon as a connect succeeds; any() tries Wi-Fi first and cellular only if
    // Wi-Fi fails. The unbound fallback socket is tried only when no network is tracked, and it is
    // closed right after connecting.
    suspend fun isDirectEndpointReachable(host: String, port: Int, timeoutMs: Int = 1400, vpnService: VpnService? = null): Boolean = withContext(Dispatchers.IO) {
        val sessionId = callbackSessionId
        if (wifiNetwork == null && cellularNetwork == null) scanExistingNetworks(sessionId)
        val networks = listOfNotNull(wifiNetwork, cellularNetwork)
        networks.any { measureTcpRtt(it, host, port, timeoutMs) > 0 } ||
        (networks.isEmpty() &&
            openFallbackProtectedSocket(host, port, timeoutMs, vpnService)?.let { runCatching { it.close() }; true } == true)
    }

    // Timing starts after name resolution, so it covers socket creation and connect only. A
    // success returns at least 1: a 0.4 ms connect truncates to 0 and becomes 1. Any exception,
    // such as a timeout, refusal or resolution failure, returns -1.
    private fun measureTcpRtt(network: Network, host: String, port: Int, connectTimeoutMs: Int = 2200): Int {
        var socket: Socket? = null
        return try {
            val endpoint = resolveEndpointOnNetwork(network, host, port)
            val start = System.nanoTime()
            socket = network.socketFactory.createSocket()
            socket.tcpNoDelay = true
            socket.connect(endpoint, connectTimeoutMs)
            (((System.nanoTime() - start) / 1_000_000L).toInt()).coerceAtLeast(1)
        } catch (e: Exception) {
            -1
        } finally { runCatching { socket?.close() } }
    }

    // Every call adds an outcome, but only successes enter the RTT history. Jitter is the integer
    // mean of the absolute differences between consecutive samples: [40, 60, 50] gives (20 + 10) /
    // 2 = 15. Loss is failures × 100 / outcomes with integer division, so 3 of 20 gives 15. rttMs
    // is stored as given, including -1. isAvailable reflects whether the network field is set now.
    private fun recordProbeResult(type: RadioChannelType, rttMs: Int, callbackSession: Long = callbackGate.currentSession()) {
        if (!callbackGate.isCurrent(callbackSession)) return
        val history = if (type == RadioChannelType.WIFI) wifiRttHistory else cellRttHistory
        val outcomes = if (type == RadioChannelType.WIFI) wifiOutcomes else cellOutcomes
        synchronized(history) {
            if (outcomes.size >= 20) outcomes.removeFirst()
            outcomes.addLast(rttMs > 0)
            if (rttMs > 0) { if (history.size >= 12) history.removeFirst(); history.addLast(rttMs) }
            val jitter = if (history.size >= 2) { val r = history.toList(); (1 until r.size).sumOf { abs(r[it] - r[it-1]) } / (r.size-1) } else 0
            val loss = if (outcomes.isNotEmpty()) (outcomes.count { !it } * 100 / outcomes.size) else 0
            if (type == RadioChannelType.WIFI)
                _wifiMetrics.value = _wifiMetrics.value.copy(isAvailable = wifiNetwork != null, rttMs = rttMs, jitterMs = jitter, lossPercent = loss)
            else _cellularMetrics.value = _cellularMetrics.value.copy(isAvailable = cellularNetwork != null, rttMs = rttMs, jitterMs = jitter, lossPercent = loss)
        }
    }

    // With a null expectedSession the update always applies; otherwise it applies only while that
    // session is current. activeSockets set here lets the probe loop reuse the live RTT instead of
    // opening a probe socket.
    fun updateBridgeStats(type: RadioChannelType, rxBytes: Long, txBytes: Long, activeCount: Int, preWarmedCount: Int, weightPercent: Int = 50, speedMbps: Double = 0.0, peakSpeedMbps: Double = 0.0, expectedSession: Long? = null) {
        if (expectedSession != null && !callbackGate.isCurrent(expectedSession)) return
        if (type == RadioChannelType.WIFI)
            _wifiMetrics.value = _wifiMetrics.value.copy(rxBytes = rxBytes, txBytes = txBytes, activeSockets = activeCount, preWarmedSockets = preWarmedCount, weightPercent = weightPercent, speedMbps = speedMbps, peakSpeedMbps = peakSpeedMbps)
        else _cellularMetrics.value = _cellularMetrics.value.copy(rxBytes = rxBytes, txBytes = txBytes, activeSockets = activeCount, preWarmedSockets = preWarmedCount, weightPercent = weightPercent, speedMbps = speedMbps, peakSpeedMbps = peakSpeedMbps)
    }

    // Returns null when the channel is not tracked, when creating or connecting fails (including
    // an exception from onSocketCreated), or when the session changed during the connect.
    // onSocketCreated receives the socket before its options are set and before the connect. A
    // successful connect time is recorded as a probe result, so ordinary connections feed the RTT
    // history.
    fun openSocketOnChannel(
        type: RadioChannelType,
        host: String,
        port: Int,
        connectTimeoutMs: Int,
        vpnService: VpnService?,
        onSocketCreated: (Socket) -> Unit = {}
    ): Socket? {
        val sessionId = callbackSessionId
        val network = when (type) { RadioChannelType.WIFI -> wifiNetwork; RadioChannelType.CELLULAR -> cellularNetwork } ?: return null
        var socket: Socket? = null
        return try {
            val endpoint = resolveEndpointOnNetwork(network, host, port)
            val start = System.nanoTime()
            socket = network.socketFactory.createSocket()
            onSocketCreated(socket)
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(endpoint, connectTimeoutMs)
            // The session may have been replaced while connecting
            if (!callbackGate.isCurrent(sessionId)) {
                runCatching { socket.close() }
                return null
            }
            recordProbeResult(type, (((System.nanoTime() - start) / 1_000_000L).toInt()).coerceAtLeast(1), sessionId)
            socket
        } catch (e: Exception) {
            runCatching { socket?.close() }
            null
        }
    }

    // Creates a plain Socket not bound to either network and asks vpnService to protect it; a
    // failure to protect is ignored. The host is resolved on the cellular network first, then
    // Wi-Fi, then the default resolver. The result is neither session-checked nor recorded as a
    // probe.
    fun openFallbackProtectedSocket(
        host: String,
        port: Int,
        connectTimeoutMs: Int,
        vpnService: VpnService?,
        onSocketCreated: (Socket) -> Unit = {}
    ): Socket? {
        var socket: Socket? = null
        return try {
            val endpoint = resolveEndpointOnNetwork(cellularNetwork ?: wifiNetwork, host, port)
            socket = Socket()
            onSocketCreated(socket)
            runCatching { vpnService?.protect(socket) }
            socket.tcpNoDelay = true; socket.keepAlive = true
            socket.connect(endpoint, connectTimeoutMs)
            socket
        } catch (e: Exception) { runCatching { socket?.close() }; null }
    }

    // Under the lock it invalidates the session and clears the network and callback fields, so
    // in-flight callbacks and probes fail their gate checks. Unregistering happens outside the
    // lock. Histories are then cleared and both flows reset to fresh metrics. Before start, or on
    // a second call, there are no callbacks or job to release, so only the invalidation and resets
    // take effect.
    fun stop() {
        val oldWifiCallback: ConnectivityManager.NetworkCallback?
        val oldCellCallback: ConnectivityManager.NetworkCallback?
        synchronized(networkLock) {
            callbackGate.invalidate()
            wifiNetwork = null; cellularNetwork = null
            oldWifiCallback = wifiCallback
            oldCellCallback = cellCallback
            wifiCallback = null; cellCallback = null
        }
        probeJob?.cancel(); probeJob = null
        oldWifiCallback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        oldCellCallback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        synchronized(wifiRttHistory) { wifiRttHistory.clear(); wifiOutcomes.clear() }
        synchronized(cellRttHistory) { cellRttHistory.clear(); cellOutcomes.clear() }
        _wifiMetrics.value = RadioChannelMetrics(RadioChannelType.WIFI)
        _cellularMetrics.value = RadioChannelMetrics(RadioChannelType.CELLULAR)
    }
}
