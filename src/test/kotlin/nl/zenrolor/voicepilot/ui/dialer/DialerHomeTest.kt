package nl.zenrolor.voicepilot.ui.dialer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import nl.zenrolor.voicepilot.ui.VoiceTestHomeContent
import nl.zenrolor.voicepilot.voip.VoiceDeliveryReport
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.stubs.server.accounts
import nl.zenrolor.voicepilot.stubs.server.addAccessRoute
import nl.zenrolor.voicepilot.stubs.server.addContact
import nl.zenrolor.voicepilot.stubs.server.approveLogin
import nl.zenrolor.voicepilot.stubs.server.denyLogin
import nl.zenrolor.voicepilot.stubs.server.directory
import nl.zenrolor.voicepilot.ui.NativeShellActivity
import nl.zenrolor.voicepilot.ui.UserSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The zenroLor Dialer frame against the stand-in: contact card, access routes, avatar, login, voice test. */
@RunWith(RobolectricTestRunner::class)
class DialerHomeTest {
    @get:Rule val stub = StubServer()
    private lateinit var relId: String
    private lateinit var routeId: String

    @Before
    fun seed() {
        stub.pair()
        relId = stub.server.addContact(VoiceContactDto(displayName = "Anna de Vries", isZenrolor = true, callable = true))
        routeId = stub.server.addAccessRoute(relId, "+31612345678", label = "Mobiel")
    }

    private fun openCard(): Activity {
        val a = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()
        Ui.click("Anna de Vries")
        Ui.await("Mobiel · ••• 678")
        return a
    }

    @Test
    fun favouriteIsHeldByTheServer() {
        openCard()
        Ui.click("Markeer als favoriet")
        Ui.until { "favorite".takeIf { it in stub.server.directory.contacts.getValue(relId).flags } }
        Ui.await("Verwijder uit favorieten")
    }

    @Test
    fun renamesAnAccessRoute() {
        openCard()
        Ui.click("Hernoemen")
        Ui.setText("Werk")
        Ui.click("Opslaan")
        Ui.until { stub.server.directory.routes.getValue(routeId).label?.takeIf { it == "Werk" } }
        Ui.await("Werk · ••• 678")
    }

    @Test
    fun cameraPhotoBecomesTheAvatar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = openCard()
        Ui.click("Camera")
        val started = shadowOf(activity).nextStartedActivityForResult
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        Ui.until { stub.server.directory.contacts.getValue(relId).avatar }
    }

    @Test
    fun refusedLoginShowsItsMessageAndAnApprovedOneSignsIn() {
        ZenrolorApp.userSessions.invalidate()
        UserSessionState.refresh()
        Robolectric.buildActivity(NativeShellActivity::class.java).setup()
        Ui.click("Recent")
        Ui.click("Inloggen")
        Ui.await("Keur de inlogcode", substring = true)
        assertTrue(stub.server.denyLogin(stub.server.accounts.logins.keys.last()))
        Ui.await("De koppeling is geweigerd.", timeout = 8_000)

        Ui.click("Inloggen")
        Ui.await("Keur de inlogcode", substring = true)
        assertTrue(stub.server.approveLogin(stub.server.accounts.logins.keys.last()))
        Ui.until(8_000) { UserSessionState.signedIn.value.takeIf { it } }
        Ui.until { true.takeIf { "Inloggen in je browser" !in Ui.labels() } }
    }

    @Test
    fun voiceTestListsTheServersDeliveryLines() {
        val creds = ZenrolorApp.credentials.load()!!
        val reg = ZenrolorApp.api.registerVoiceClient(creds, "push-token-1")
        ZenrolorApp.voiceClients.store((reg as nl.zenrolor.voicepilot.net.ApiResult.Ok).value.clientId)
        // The sheet the menu's "Voice test" opens never idles under Robolectric, so its content is hosted directly.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val scope = rememberCoroutineScope()
            Column { VoiceTestHomeContent(ZenrolorApp.voiceClients.clientId(), true, remember { mutableStateOf(false) }, scope, remember { mutableStateOf<List<VoiceDeliveryReport.Line>?>(null) }, remember { mutableIntStateOf(0) }) }
        }
        Ui.click("Test: bel deze telefoon")
        Ui.await("push verstuurd", substring = true)
        assertEquals(1, Ui.labels().count { it == "1 van 1 clients bereikt." })
    }

    /** Compose semantics over every window (dialogs, sheets and menus have their own). */
    private object Ui {
        private fun roots(): List<SemanticsNode> {
            ComposeTesting.idle()
            val g = Class.forName("android.view.WindowManagerGlobal")
            val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null))
            // Robolectric draws no frames, and compose lays out (and a lazy list composes its rows) in draw.
            return (views as List<*>).toList().mapNotNull { find(it as View) }.onEach { it.measureAndLayoutForTest() }
                .map { it.semanticsOwner.unmergedRootSemanticsNode }
        }

        private fun find(v: View): RootForTest? =
            v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

        private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

        private fun labelsOf(n: SemanticsNode) =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

        fun labels(): List<String> = roots().flatMap { all(it) }.flatMap { labelsOf(it) }

        /** Advances the main clock (frames included) until [probe] gives a value. */
        fun <T : Any> until(timeout: Long = 15_000, probe: () -> T?): T = try {
            StubServer.await(timeout) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); probe() }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("timed out; on screen: ${labels()}", e)
        }

        fun await(label: String, substring: Boolean = false, timeout: Long = 15_000) =
            until(timeout) { labels().firstOrNull { if (substring) label in it else it == label } }

        fun click(label: String) {
            await(label)
            var n: SemanticsNode? = roots().flatMap { all(it) }.first { label in labelsOf(it) }
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            checkNotNull(n) { "'$label' is not clickable" }.config[SemanticsActions.OnClick].action?.invoke()
            ShadowLooper.idleMainLooper()
        }

        fun setText(value: String) {
            val n = until { roots().flatMap { all(it) }.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
            n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
            ShadowLooper.idleMainLooper()
        }
    }
}
