/*
 * STAND-IN for the Xray core (a Go mobile library that no registry here serves). Only what
 * DrateLinVpnService calls: it reads the JSON config (refusing one that does not parse), listens
 * on the socks-in and http-in inbounds and pipes every accepted connection, without VLESS framing,
 * to the "proxy" outbound's vnext address and port (the app's DualPathBridge). The TUN descriptor
 * it is handed is left alone. A blank listen or vnext address means loopback.
 */
package libv2ray

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

class CoreController {
    private val servers = mutableListOf<ServerSocket>()
    private val acceptThreads = mutableListOf<Thread>()
    private val connections = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()

    @Volatile
    var isRunning: Boolean = false
        private set

    @Synchronized
    @Throws(IOException::class)
    fun startLoop(configJson: String, tunFd: Int) {
        stopLoop()
        val root = try {
            JSONObject(configJson)
        } catch (e: Exception) {
            throw IOException("config does not parse: ${e.message}")
        }
        val outbounds = root.getJSONArray("outbounds")
        val proxy = (0 until outbounds.length()).map(outbounds::getJSONObject).first { it.optString("tag") == "proxy" }
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val target = InetSocketAddress(server.optString("address").ifBlank { "127.0.0.1" }, server.getInt("port"))
        val inbounds = root.getJSONArray("inbounds")
        try {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                if (inbound.optString("tag") !in setOf("socks-in", "http-in")) continue
                val listen = inbound.optString("listen").ifBlank { "127.0.0.1" }
                val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(listen, inbound.getInt("port"))) }
                servers += socket
                acceptThreads += thread(isDaemon = true, name = "xray-stand-in-accept") { acceptLoop(socket, target) }
            }
        } catch (e: IOException) {
            stopLoop()
            throw e
        }
        isRunning = true
    }

    @Synchronized
    fun stopLoop() {
        isRunning = false
        servers.forEach { runCatching { it.close() } }
        servers.clear()
        // A closed listener lets its port go once its blocked accept returns.
        acceptThreads.forEach { it.join() }
        acceptThreads.clear()
        connections.forEach { runCatching { it.setSoLinger(true, 0); it.close() } }
        connections.clear()
    }

    private fun acceptLoop(server: ServerSocket, target: InetSocketAddress) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (_: IOException) { return }
            connections += client
            thread(isDaemon = true) {
                runCatching {
                    Socket().use { upstream ->
                        client.use {
                            upstream.connect(target, 5_000)
                            val up = thread(isDaemon = true) { pipe(client, upstream) }
                            pipe(upstream, client)
                            up.join()
                        }
                        connections -= client
                    }
                }
            }
        }
    }

    private fun pipe(from: Socket, to: Socket) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
    }
}
