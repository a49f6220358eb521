/*
 * STAND-IN for the VLESS server at the far end of the tunnel, which can't be had here. It reads
 * the HTTP proxy request that arrives through the app's DualPathBridge (CONNECT or an absolute
 * URI) and forwards it to its destination, so a request made to the app's local HTTP proxy comes
 * back end to end. Run alone: `main` in this file, with the port to listen on.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class RelayStandIn(port: Int = 0) {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.1", port))
    }
    val port: Int get() = server.localPort

    fun start(): RelayStandIn = apply {
        thread(isDaemon = true, name = "relay-stand-in") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { client.use(::relay) } }
            }
        }
    }

    fun stop() = server.close()

    private fun relay(client: Socket) {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val (method, target, version) = lines.first().split(" ", limit = 3)
        Socket().use { upstream ->
            if (method.equals("CONNECT", ignoreCase = true)) {
                upstream.connect(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 5_000)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            } else {
                val uri = URI(target)
                upstream.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 80), 5_000)
                val path = (uri.rawPath ?: "/").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val headers = lines.drop(1).filterNot { it.startsWith("Proxy-", ignoreCase = true) }
                val request = (listOf("$method $path $version") + headers).joinToString("\r\n") + "\r\n\r\n"
                upstream.getOutputStream().write(request.toByteArray())
            }
            val back = thread(isDaemon = true) {
                runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                runCatching { client.shutdownOutput() }
            }
            runCatching { input.copyTo(upstream.getOutputStream()) }
            runCatching { upstream.shutdownOutput() }
            back.join()
        }
    }

    private fun readHead(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            val bytes = out.toByteArray()
            if (bytes.size >= 4 && bytes.takeLast(4) == listOf<Byte>(13, 10, 13, 10)) return String(bytes, 0, bytes.size - 4, Charsets.ISO_8859_1)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn(args.getOrNull(0)?.toInt() ?: 8443).start()
            println("relay stand-in listening on 127.0.0.1:${relay.port}")
            Thread.currentThread().join()
        }
    }
}
