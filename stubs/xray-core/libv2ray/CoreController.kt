/*
 * STAND-IN for the Xray core (a Go mobile library that no registry here serves). Only what
 * DrateLinVpnService calls: it reads the JSON config (refusing one that does not parse), listens
 * on the socks-in and http-in inbounds and pipes every accepted connection, without VLESS framing,
 * to the "proxy" outbound's vnext address and port (the app's DualPathBridge). socks-in ends the
 * SOCKS5 handshake itself, as the core does, and asks for the destination with an HTTP CONNECT,
 * which the relay stand-in reads in place of VLESS. The TUN descriptor it is handed is left alone.
 * A blank listen or vnext address means loopback.
 */
package libv2ray

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

class CoreController {
    private val servers = mutableListOf<ServerSocket>()
    private val acceptThreads = mutableListOf<Thread>()
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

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
                val tag = inbound.optString("tag")
                if (tag !in setOf("socks-in", "http-in")) continue
                val listen = inbound.optString("listen").ifBlank { "127.0.0.1" }
                val socket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(listen, inbound.getInt("port")))
                }
                servers += socket
                acceptThreads += thread(isDaemon = true, name = "xray-stand-in-accept") {
                    acceptLoop(socket, target, socks = tag == "socks-in")
                }
            }
        } catch (e: IOException) {
            stopLoop()
            throw e
        }
    }

    @Synchronized
    fun stopLoop() {
        servers.forEach { runCatching { it.close() } }
        servers.clear()
        // A closed listener lets its port go once its blocked accept returns.
        acceptThreads.forEach { it.join() }
        acceptThreads.clear()
        connections.forEach {
            runCatching {
                it.setSoLinger(true, 0)
                it.close()
            }
        }
        connections.clear()
    }

    private fun acceptLoop(server: ServerSocket, target: InetSocketAddress, socks: Boolean) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (_: IOException) { return }
            connections += client
            thread(isDaemon = true) {
                runCatching {
                    Socket().use { upstream ->
                        client.use {
                            upstream.connect(target, 5_000)
                            if (socks) openSocks(client, upstream)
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

    /** SOCKS5 without authentication, CONNECT to a host name or an IPv4 address. */
    private fun openSocks(client: Socket, upstream: Socket) {
        val input = DataInputStream(client.getInputStream())
        input.readUnsignedByte()
        input.readFully(ByteArray(input.readUnsignedByte()))
        client.getOutputStream().write(byteArrayOf(5, 0))
        input.readFully(ByteArray(3))
        val host = when (input.readUnsignedByte()) {
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.ISO_8859_1)
            else -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
        }
        upstream.getOutputStream().write("CONNECT $host:${input.readUnsignedShort()} HTTP/1.1\r\n\r\n".toByteArray())
        // The relay's answer ends with an empty line; the destination is reached once it comes.
        val reply = upstream.getInputStream()
        var last4 = 0
        while (last4 != 0x0d0a0d0a) {
            val b = reply.read()
            if (b < 0) throw EOFException()
            last4 = (last4 shl 8) or b
        }
        client.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    }

    private fun pipe(from: Socket, to: Socket) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
    }
}
