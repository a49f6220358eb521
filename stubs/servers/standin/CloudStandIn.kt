/*
 * STAND-IN for the app's cloud server (sync, status and auth), which can't be had here. It does
 * the work from what the client sends: the auth endpoint issues a bearer token per email and
 * answers `token`, `user` and that account's `profiles`; /sync keeps each account's profiles by
 * id, last write wins by `updatedAt`, applies `deletedIds` and answers with `profiles`; /status
 * answers OK. HTTPS on 443 with stubs/cloud-stand-in.p12; the app reaches it under its own names
 * through stubs/hosts (see README). Run alone: `main` in this file.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn(port: Int = 443, keyStore: File = File("stubs/cloud-stand-in.p12")) {
    private class Account(val email: String, var displayName: String) {
        val userId = UUID.randomUUID().toString()
        val profiles = LinkedHashMap<String, JSONObject>()
        val deleted = HashSet<String>()
    }

    private val accountsByEmail = HashMap<String, Account>()
    private val accountsByToken = HashMap<String, Account>()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/api/v1/vpn/auth/google") { ex -> handle(ex) { auth(JSONObject(it)) } }
        server.createContext("/api/v1/vpn/sync") { ex -> handle(ex) { sync(ex, JSONObject(it)) } }
        server.createContext("/api/v1/vpn/status") { ex -> handle(ex) { 200 to JSONObject().put("status", "ok") } }
    }

    fun start(): CloudStandIn = apply { server.start() }

    private fun handle(ex: HttpExchange, work: (String) -> Pair<Int, JSONObject>) {
        val (code, json) = try {
            synchronized(this) { work(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) }
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        val body = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun auth(request: JSONObject): Pair<Int, JSONObject> {
        val email = request.getString("email").trim().lowercase()
        val account = accountsByEmail.getOrPut(email) { Account(email, request.optString("displayName")) }
        val token = "standin_" + UUID.randomUUID()
        accountsByToken[token] = account
        val user = JSONObject().put("userId", account.userId).put("email", account.email).put("displayName", account.displayName)
        return 200 to JSONObject().put("token", token).put("user", user).put("profiles", JSONArray(account.profiles.values))
    }

    private fun sync(ex: HttpExchange, request: JSONObject): Pair<Int, JSONObject> {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = accountsByToken[token] ?: return 401 to JSONObject().put("error", "unauthorized")
        val deletedIds = request.optJSONArray("deletedIds") ?: JSONArray()
        for (i in 0 until deletedIds.length()) {
            val id = deletedIds.getString(i)
            account.deleted += id
            account.profiles.remove(id)
        }
        val incoming = request.optJSONArray("profiles") ?: JSONArray()
        for (i in 0 until incoming.length()) {
            val profile = incoming.getJSONObject(i)
            val id = profile.getString("id")
            if (id in account.deleted) continue
            val stored = account.profiles[id]
            if (stored == null || profile.optLong("updatedAt") >= stored.optLong("updatedAt")) account.profiles[id] = profile
        }
        return 200 to JSONObject().put("profiles", JSONArray(account.profiles.values))
    }

    companion object {
        private val PASSWORD = "standin".toCharArray()

        @JvmStatic
        fun main(args: Array<String>) {
            CloudStandIn(args.getOrNull(0)?.toInt() ?: 443).start()
            println("cloud stand-in listening on 127.0.0.1:${args.getOrNull(0) ?: 443}")
        }
    }
}
