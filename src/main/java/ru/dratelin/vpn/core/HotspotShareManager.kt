package ru.dratelin.vpn.core

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shares the running tunnel with hotspot clients: serves a PAC file that points them at the
 * tunnel's HTTP and SOCKS proxies, and with root adds transparent NAT rules.
 */
class HotspotShareManager(
    socksPort: Int = DrateLinVpnService.SOCKS_PORT,
    val httpPort: Int = DrateLinVpnService.HTTP_PORT,
    pacPort: Int = 10810,
) {
    internal val _state = MutableStateFlow(HotspotShareState(socksPort = socksPort, httpPort = httpPort, pacPort = pacPort))
    val state: StateFlow<HotspotShareState> = _state.asStateFlow()

    private var scope: CoroutineScope? = null
    private var pacServer: ServerSocket? = null
    private var acceptJob: Job? = null

    fun start() {
        if (scope != null) return
        val hotspot = detectHotspotInterface()
        _state.value = _state.value.copy(
            isRunning = true,
            hotspotInterface = hotspot?.first ?: HotspotShareState().hotspotInterface,
            hotspotIp = hotspot?.second ?: HotspotShareState().hotspotIp,
            isTetheringDetected = hotspot != null,
        )
        val server = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(_state.value.pacPort))
        }
        pacServer = server
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { s ->
            acceptJob = s.launch {
                while (isActive && !server.isClosed) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    s.launch { runPacClient(client) }
                }
            }
        }
    }

    suspend fun stop() {
        runCatching { pacServer?.close() }
        pacServer = null
        // The port is released only once the blocked accept returns.
        acceptJob?.join()
        acceptJob = null
        scope?.cancel()
        scope = null
        if (_state.value.rootNatEnabled) applyRootTransparentTethering(false)
        _state.value = _state.value.copy(isRunning = false)
    }

    suspend fun setRootNat(enable: Boolean) = applyRootTransparentTethering(enable)

    // Tethering interfaces as Android names them (ap0, swlan0, rndis0, wlan1 ...).
    private fun detectHotspotInterface(): Pair<String, String>? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && HOTSPOT_PREFIXES.any { p -> it.name.startsWith(p) } }
            .firstNotNullOfOrNull { nif ->
                nif.inetAddresses.toList().firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                    ?.let { nif.name to it.hostAddress!! }
            }
    }.getOrNull()

    private suspend fun runPacClient(client: Socket) {
        handlePacClient(client)
    }

    internal suspend fun handlePacClient(socket: Socket) = withContext(Dispatchers.IO) {
        socket.use { s ->
            s.soTimeout = 5_000
            val reader = s.getInputStream().bufferedReader()
            // Request line and headers are read and ignored: every path gets the PAC file.
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
            }
            val st = _state.value
            val pac = "function FindProxyForURL(url, host) {\n" +
                "  return \"PROXY ${st.httpProxyEndpoint}; SOCKS5 ${st.socksProxyEndpoint}; DIRECT\";\n}\n"
            val body = pac.toByteArray(Charsets.UTF_8)
            val head = "HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
            s.getOutputStream().apply {
                write(head.toByteArray(Charsets.US_ASCII))
                write(body)
                flush()
            }
        }
    }

    /** Runs the commands in one `su` shell; false when su is missing or any command fails. */
    internal suspend fun runRootCommands(commands: List<String>): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val process = ProcessBuilder("su").redirectErrorStream(true).start()
            process.outputStream.bufferedWriter().use { w ->
                commands.forEach { w.write("$it || exit 1\n") }
                w.write("exit 0\n")
            }
            process.inputStream.readBytes()
            process.waitFor() == 0
        }.getOrDefault(false)
    }

    private suspend fun applyRootTransparentTethering(enable: Boolean) {
        // Every delete ends in "|| true", so a rule that is absent cannot fail teardown, and the
        // state is reset whatever the commands return.
        if (!enable) {
            runRootCommands(listOf(
                "iptables -t nat -D PREROUTING -i swlan+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "iptables -t nat -D PREROUTING -i ap+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "iptables -t nat -D PREROUTING -i rndis+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "ip rule del pref 17900 2>/dev/null || true"
            ))
            _state.value = _state.value.copy(
                rootNatEnabled = false,
                rootStatusMessage = "Без root (Прокси / PAC)"
            )
            return
        }

        // The ip rule adds swallow their own errors, so an existing rule does not make rootOk
        // false.
        val rootOk = runRootCommands(listOf(
            "sysctl -w net.ipv4.ip_forward=1",
            "ip rule add from 192.168.43.0/24 lookup main pref 17900 2>/dev/null || true",
            "ip rule add from 192.168.187.0/24 lookup main pref 17901 2>/dev/null || true",
            "iptables -t filter -I FORWARD -j ACCEPT",
            "iptables -t nat -I POSTROUTING -o tun0 -j MASQUERADE 2>/dev/null || iptables -t nat -I POSTROUTING -o xray0 -j MASQUERADE 2>/dev/null || true"
        ))

        if (rootOk) {
            _state.value = _state.value.copy(
                rootNatEnabled = true,
                rootStatusMessage = "Root NAT активен (прозрачный tun0)"
            )
        } else {
            _state.value = _state.value.copy(
                rootNatEnabled = false,
                rootStatusMessage = "Root недоступен • Используйте Прокси / PAC"
            )
        }
    }

    private companion object {
        val HOTSPOT_PREFIXES = listOf("ap", "swlan", "rndis", "wlan1", "softap")
    }
}
