/*
 * Drives MainActivity under Robolectric, through Compose UI clicks and through view intents, and
 * checks both the screen and the state of the repository that CloudSyncRepository.getInstance
 * returns. DashboardTest's compose rule runs effects on Dispatchers.Main, so every wait goes
 * through await, which idles the shadowed main looper before each check. DashboardTest calls
 * TestSupport.resetRepository in its initializer, because the rule launches the activity before
 * any @Before method runs. DeepLinkTest builds its own activities, so resetting in @Before is
 * early enough there. Service starts, activity starts, toasts, dialogs and VPN consent are read
 * from Robolectric shadows and are not really performed.
 */
package ru.dratelin.vpn.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import android.provider.Settings
import org.robolectric.shadows.ShadowVpnService
import ru.dratelin.vpn.core.VlessConfigBuilder
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.dratelin.vpn.TestSupport
import ru.dratelin.vpn.core.CloudSyncRepository
import ru.dratelin.vpn.core.VpnDiagnostics

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardTest {
    /**
     * JUnit builds a new instance for each test, and this runs before the rule launches
     * MainActivity, so every test's activity sees a freshly reset repository.
     */
    init {
        TestSupport.resetRepository()
    }

    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)

    /**
     * Each of these getters looks its value up again on every access and keeps nothing between
     * tests.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val repo get() = CloudSyncRepository.getInstance(app)
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Lets the first composition settle before a test touches any node.
     */
    @Before
    fun idle() = compose.waitForIdle()

    // Effects run on the main looper (as on a phone); it is idled while waiting.
    private fun await(timeoutMs: Long, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Runs the tasks queued on the main looper, so work posted by effects has advanced before
        // the condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Counts matches without asserting, so a condition can test for zero nodes as well as for
     * presence.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    @Test
    fun opensOnEachTab() {
        compose.onNodeWithText("ОТКЛЮЧЕНО").assertExists()
        compose.onNodeWithText("Серверы").performClick()
        compose.onNodeWithText("Список серверов пуст").assertExists()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Облачный аккаунт").assertExists()
    }

    @Test
    fun toggleWithNoProfilesToasts() {
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        // With an empty profile list the toggle only raises this toast, read from Robolectric's
        // record of the latest one.
        assertEquals("Нет профилей. Импортируйте ключ VLESS.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipboardImportAddsRowAndDeleteCanBeUndone() {
        // The import button reads this primary clip; the label "k" plays no part in the test.
        clipboard.setPrimaryClip(ClipData.newPlainText("k", TestSupport.vless(TestSupport.closedPort(), "Clip-Server")))
        compose.onNodeWithText("Серверы").performClick()
        compose.onNodeWithText("Из буфера").performClick()
        // substring = true because the row's text may hold more than the profile name; the import
        // gets up to 10 s.
        await(10_000) { count(hasText("Clip-Server", substring = true)) > 0 }

        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Deleting empties the repository at once and shows a message that names the deleted
        // server.
        await(5_000) { repo.profiles.value.isEmpty() && count(hasText("Удалён: Clip-Server")) == 1 }
        // The undo action gets its own wait before it is clicked.
        await(5_000) { count(hasText("Отменить")) > 0 }
        compose.onNodeWithText("Отменить").performClick()
        // Undo must bring back exactly one profile and remove the message.
        await(5_000) { repo.profiles.value.size == 1 && count(hasText("Удалён: Clip-Server")) == 0 }
        await(5_000) { count(hasText("Clip-Server", substring = true)) == 1 }
    }

    @Test
    fun toggleWithProfileStartsService() {
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // toggle goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        repo.addOrUpdateProfileFromUri(TestSupport.vless(TestSupport.closedPort(), "Power"))
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        // nextStartedService returns the service starts in the order they were made, so this is
        // the first start the toggle made.
        assertEquals("ru.dratelin.vpn.START_VPN", shadowOf(app as android.app.Application).nextStartedService.action)
        assertTrue(repo.desiredVpnEnabled.value)
    }

    @Test
    fun onlyAliveFilterAndGroupDeleteWithConfirmation() {
        // The launch ping re-measures both: only the first one listens.
        val listening = java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        val alive = VlessConfigBuilder.parseUri(TestSupport.vless(listening.localPort, "Alive-One"))!!.copy(pingMs = 40, group = "G1")
        val dead = VlessConfigBuilder.parseUri(TestSupport.vless(TestSupport.closedPort(), "Dead-One"))!!.copy(pingMs = -2, group = "G1")
        repo.addOrUpdateProfiles(listOf(alive, dead))
        compose.onNodeWithText("Серверы").performClick()
        // Both rows must show before filtering, so the later absence of Dead-One comes from the
        // filter.
        await(5_000) { count(hasText("Dead-One", substring = true)) == 1 }
        compose.onNodeWithText("Только живые").performClick()
        await(5_000) { count(hasText("Dead-One", substring = true)) == 0 && count(hasText("Alive-One", substring = true)) == 1 }
        compose.onNodeWithText("Удалить группу").performClick()
        // The second click confirms the group deletion; an empty repository shows that Dead-One
        // went too, although the filter hid it.
        compose.onNodeWithText("Удалить").performClick()
        await(5_000) { repo.profiles.value.isEmpty() }
        listening.close()
    }

    @Test
    fun settingsPresetSystemScreensAndEmailSignIn() {
        // The property is read only for what its getter does; its value is not used.
        TestSupport.cloud
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("+ Банки и сервисы РФ").performScrollTo().performClick()
        assertTrue(repo.excludedDomains.value.contains("gosuslugi.ru"))
        // The shadow records startActivity calls, and nextStartedActivity takes them in order, so
        // each assertion below sees the intent from the click just before it.
        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("Always-on VPN").performScrollTo().performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, activity.nextStartedActivity.action)
        compose.onNodeWithText("Снять огранич.").performScrollTo().performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.nextStartedActivity.action)

        compose.onNodeWithText("По Email").performScrollTo().performClick()
        // The first node that accepts text input is the email field; nanoTime gives a different
        // address on each run.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ui-${System.nanoTime()}@example.org")
        compose.onNodeWithText("Продолжить с Email").performClick()
        await(10_000) { repo.cloudUser.value.isAuthenticated }
        // CloudStandIn.auth puts this prefix on every token it issues.
        assertTrue(repo.cloudUser.value.token.startsWith("standin_"))
    }

    @Test
    fun googleSignInTakesOnlyTheCallbackOfItsOwnStart() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Войти через Google").performScrollTo().performClick()
        // The state parameter of the sign-in URL the app opened; a callback is taken only if it
        // carries this value.
        val state = shadowOf(compose.activity).nextStartedActivity.data!!.getQueryParameter("state")
        // Each callback builds a new MainActivity from a view intent, the way a redirect back into
        // the app arrives.
        fun callback(query: String) = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("ironlogvpn://auth?email=user@example.org&$query")),
        ).setup()
        // A callback with no state must leave the user signed out.
        callback("token=forged")
        assertFalse(repo.cloudUser.value.isAuthenticated)
        callback("token=tok123&state=$state")
        assertEquals("tok123", repo.cloudUser.value.token)
        assertEquals("user@example.org", repo.cloudUser.value.email)
        // A second callback with the same state is refused and the first token stays, so a state
        // is accepted once.
        callback("token=again&state=$state")
        assertEquals("tok123", repo.cloudUser.value.token)
    }

    @Test
    fun copyDiagnosticLogPutsTailOnClipboard() {
        VpnDiagnostics.record(app, "ui_test_marker", 7L, 1L)
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Скопировать диагностический лог").performScrollTo().performClick()
        // The marker is written in lowercase, but the copied log must hold it in uppercase; the
        // clipboard is polled for up to 5 s.
        await(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.contains("UI_TEST_MARKER") == true }
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() = TestSupport.resetRepository()

    @Test
    fun vlessLinkOpensImportDialogAndConnectSelectsProfile() {
        val uri = TestSupport.vless(TestSupport.closedPort(), "Linked")
        // setup() takes the activity through create, start and resume, so the import dialog is
        // already showing when it returns.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the positive button posted, before the selection is read.
        shadowOf(Looper.getMainLooper()).idle()
        val repo = CloudSyncRepository.getInstance(app)
        assertEquals("Linked", repo.getSelectedProfile()?.name)
    }

    @Test
    fun vlessLinkAsksForVpnConsentThenConnects() {
        // A non-null prepare result means consent is still needed, so the app must start this
        // intent for a result before it connects.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val uri = TestSupport.vless(TestSupport.closedPort(), "Consent")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("consent", consent.intent.action)
        // Returns RESULT_OK to the activity as the system consent screen would; the service is
        // started only after this.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("ru.dratelin.vpn.START_VPN", shadowOf(app as android.app.Application).nextStartedService.action)
    }
}
