/*
 * Exercises the profile repository against real sockets on loopback: vless links, a Base64
 * subscription served by a local HTTP server, bad input, cloud sign-in and sync between two
 * repository instances, ping sweeps, and persistence across a rebuild. Each test builds
 * CloudSyncRepository directly on the Robolectric application context, so all instances share one
 * SharedPreferences file, and tests that depend on earlier state call clearPrefs first. The
 * profile list is saved off the test thread, so persistence checks poll the stored profiles_json
 * text before building the next instance.
 */
package ru.dratelin.vpn.core

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dratelin.vpn.TestSupport

@RunWith(RobolectricTestRunner::class)
class CloudSyncRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Read through a getter on each access so it reflects what the repository has written; the
     * file name and the profiles_json key must match the ones the repository uses.
     */
    private val prefs get() = app.getSharedPreferences("dratelin_vpn_prefs", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the next repository built sees an empty file.
     */
    private fun clearPrefs() = prefs.edit().clear().commit()

    // The profile list is written in the background; waits until the saved list matches.
    private fun awaitSavedProfiles(condition: (String) -> Boolean) {
        // Polls every 20 ms for up to 5 seconds; the condition gets the raw JSON text, so callers
        // test for an id as a substring.
        val end = System.currentTimeMillis() + 5_000
        while (!condition(prefs.getString("profiles_json", "")!!)) {
            check(System.currentTimeMillis() < end) { "profiles never saved" }
            Thread.sleep(20)
        }
    }

    @Test
    fun importsVlessLinkSelectsAndPingsIt() = runBlocking {
        val repo = CloudSyncRepository(app)
        // A closed port makes the ping that follows the import fail, which the repository records
        // as -2.
        val result = repo.importFromInputOrUrl(TestSupport.vless(TestSupport.closedPort(), "Solo"))
        assertEquals(1, result.addedCount)
        assertEquals("Профиль добавлен: Solo", result.message)
        // Importing a single link also selects it.
        assertEquals(result.firstProfile!!.id, repo.selectedProfileId.value)
        assertEquals(-2, repo.profiles.value.single().pingMs)
    }

    @Test
    fun importsSubscriptionNamedTaggedAndPinged() = runBlocking {
        // The bound socket keeps a port open for the whole block, so profile A answers its ping
        // while B, on a closed port, does not.
        ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")).use { alive ->
            val body = listOf(TestSupport.vless(alive.localPort, "A"), TestSupport.vless(TestSupport.closedPort(), "B")).joinToString("\n")
            val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/sub") { ex ->
                    ex.responseHeaders.add("profile-title", "base64:" + Base64.encodeToString("Моя подписка".toByteArray(), Base64.NO_WRAP))
                    // The whole list of links is Base64-encoded as one block, which is the
                    // subscription body format under test.
                    val bytes = Base64.encode(body.toByteArray(), Base64.NO_WRAP)
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                start()
            }
            try {
                val url = "http://127.0.0.1:${web.address.port}/sub"
                val repo = CloudSyncRepository(app)
                val result = repo.importFromInputOrUrl(url)
                assertEquals(2, result.addedCount)
                assertEquals("Подписка «Моя подписка»: 2 серверов", result.message)
                val profiles = repo.profiles.value
                assertTrue(profiles.all { it.group == "Моя подписка" && it.subscriptionUrl == url })
                // Sorted by name the order is A then B, so the expected liveness is true then
                // false.
                assertEquals(listOf(true, false), profiles.sortedBy { it.name }.map { it.isAlive })
            } finally {
                web.stop(0)
            }
        }
    }

    @Test
    fun emptyAndUnknownInputGetTheirMessages() = runBlocking {
        val repo = CloudSyncRepository(app)
        // Blank input is rejected before any parsing.
        assertEquals("Введите или вставьте ссылку vless:// или https://", repo.importFromInputOrUrl("  ").message)
        val junk = repo.importFromInputOrUrl("просто текст")
        assertEquals(0, junk.addedCount)
        assertEquals("Не распознан формат ссылки (поддерживаются vless://, https://, Base64 и JSON)", junk.message)
        // An http link to a closed port fails to load and gets the same message as an https one.
        val deadLink = repo.importFromInputOrUrl("http://127.0.0.1:${TestSupport.closedPort()}/sub")
        assertEquals("Не удалось загрузить конфигурацию по https:// ссылке", deadLink.message)
        // None of the three inputs may leave a profile behind.
        assertTrue(repo.profiles.value.isEmpty())
    }

    @Test
    fun signInAndSyncMergeAnotherDeviceAndDropDeleted() = runBlocking {
        // Touching the lazy property starts the cloud server once per process, before any sign-in.
        TestSupport.cloud
        // A fresh account per run keeps profiles that earlier runs stored on the same server out
        // of the merge.
        val email = "sync-${System.nanoTime()}@example.org"
        clearPrefs()
        val phone = CloudSyncRepository(app)
        val kept = phone.addOrUpdateProfileFromUri(TestSupport.vless(1001, "Phone-Kept"))!!
        val dropped = phone.addOrUpdateProfileFromUri(TestSupport.vless(1002, "Phone-Dropped"))!!
        assertTrue(phone.signInWithGoogleAccount(email, "Phone"))
        assertTrue(phone.cloudUser.value.token.startsWith("standin_"))
        assertTrue(phone.syncWithCloud())

        // Clearing the shared file makes the next instance act as a second device that knows only
        // its own profile, while the phone instance keeps its state in memory.
        clearPrefs()
        val tabletBefore = CloudSyncRepository(app)
        tabletBefore.addOrUpdateProfileFromUri(TestSupport.vless(1003, "Tablet"))
        // Signing in on the second device pulls the phone's synced profiles and merges them with
        // the local one.
        assertTrue(tabletBefore.signInWithGoogleAccount(email, ""))
        assertEquals(setOf("Phone-Kept", "Phone-Dropped", "Tablet"), tabletBefore.profiles.value.map { it.name }.toSet())
        assertTrue(tabletBefore.deleteProfile(dropped.id))
        // The deletion mark outlives a restart before the next sync.
        awaitSavedProfiles { dropped.id !in it }
        // A new instance reloads from the saved file, so the deletion reaches the cloud on this
        // sync only if it was persisted.
        val tablet = CloudSyncRepository(app)
        assertTrue(tablet.syncWithCloud())

        // The phone's sync must bring in the tablet's profile without losing its own kept one.
        assertTrue(phone.syncWithCloud())
        assertTrue(phone.profiles.value.any { it.name == "Tablet" })
        assertTrue(phone.profiles.value.any { it.id == kept.id })
        assertTrue(tablet.syncWithCloud())
        assertFalse(tablet.profiles.value.any { it.id == dropped.id })
        assertTrue(phone.cloudUser.value.syncStatusText.contains("синхронизировано"))
    }

    @Test
    fun pingSweepMeasuresOpenAndClosedPortsAndSecondSweepSupersedesFirst() = runBlocking {
        val repo = CloudSyncRepository(app)
        ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")).use { open ->
            repo.addOrUpdateProfileFromUri(TestSupport.vless(open.localPort, "Open"))
            repo.addOrUpdateProfileFromUri(TestSupport.vless(TestSupport.closedPort(), "Closed"))
            val summary = repo.pingAllProfiles()
            // One of the two endpoints answers, and the sweep ran to its end.
            assertEquals(PingSummary(aliveCount = 1, totalCount = 2, cancelled = false), summary)
            assertTrue(repo.profiles.value.first { it.name == "Open" }.pingMs > 0)
            assertEquals(-2, repo.profiles.value.first { it.name == "Closed" }.pingMs)
        }
        // From here on every ping takes 1.5 seconds and reports 5 ms, so a sweep is still running
        // when the next one starts.
        repo.endpointPingerForTest = { _, _ -> delay(1_500); 5 }
        // Inside runBlocking the async sweep runs on the same thread; the 200 ms delay yields to
        // it, so it is mid-sweep when checked.
        val first = async { repo.pingAllProfiles() }
        delay(200)
        assertTrue(repo.pingProgress.value.isPinging)
        // Starting a new sweep cancels the running one, whose summary comes back flagged
        // cancelled, while the new one counts both profiles alive because the pinger returns 5 for
        // each.
        val second = repo.pingAllProfiles()
        assertTrue(first.await().cancelled)
        assertEquals(PingSummary(2, 2, false), second)
        // Once both sweeps have ended, the pinging flag is cleared.
        assertFalse(repo.isPinging.value)
    }

    @Test
    fun profilesSelectionFavouritesAndSettingsSurviveRestart() {
        clearPrefs()
        val repo = CloudSyncRepository(app)
        repo.addOrUpdateProfileFromUri(TestSupport.vless(2001, "One"))
        val two = repo.addOrUpdateProfileFromUri(TestSupport.vless(2002, "Two"))!!
        repo.selectProfile(two.id)
        repo.toggleFavorite(two.id)
        repo.setStreamMode(StreamMode.MAX)
        repo.setSimultaneousDualLink(true)
        repo.setExcludedDomainsFromText("gosuslugi.ru, sberbank.ru")
        repo.setExcludedApps(setOf("com.example.bank"))
        repo.setDesiredVpnEnabled(true)
        // handleDeepLinkAuth stores the token, email and name, which must come back as an
        // authenticated user.
        repo.handleDeepLinkAuth("tok", "me@example.org", "Me")
        // A link imported and selected at once keeps its selection once the list is saved.
        val three = repo.importAndSelectUriImmediate(TestSupport.vless(2003, "Three"))!!
        awaitSavedProfiles { three.id in it }

        // A second instance rebuilds everything from preferences alone.
        val again = CloudSyncRepository(app)
        assertEquals(setOf("One", "Two", "Three"), again.profiles.value.map { it.name }.toSet())
        assertEquals(three.id, again.selectedProfileId.value)
        assertEquals(setOf(two.id), again.favoriteProfileIds.value)
        assertEquals(StreamMode.MAX, again.streamMode.value)
        assertTrue(again.simultaneousDualLink.value)
        assertEquals(setOf("com.example.bank"), again.excludedApps.value)
        // containsAll lets the stored list hold other entries as well.
        assertTrue(again.excludedDomains.value.containsAll(listOf("gosuslugi.ru", "sberbank.ru")))
        assertTrue(again.desiredVpnEnabled.value)
        assertEquals("me@example.org", again.cloudUser.value.email)
        assertTrue(again.cloudUser.value.isAuthenticated)
    }
}
