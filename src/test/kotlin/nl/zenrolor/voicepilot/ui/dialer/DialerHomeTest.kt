/*
 * Exercises the Dialer frame of NativeShellActivity against the StubServer. Before each test,
 * seed() pairs the device and adds one callable zenroLor contact, "Anna de Vries", with a single
 * route "+31612345678" labelled "Mobiel", keeping relId and routeId. Tests drive the screen
 * through the Ui object, whose screen must be set to the current activity before any Ui call. They
 * then poll the stub server's directory, recents or account state to confirm each action reached
 * the server. The call test delivers the stub's queued pushes to the messaging service by hand and
 * lets the shadow TelecomManager admit the incoming call.
 */
package nl.zenrolor.voicepilot.ui.dialer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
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
import nl.zenrolor.voicepilot.stubs.server.takePushes
import nl.zenrolor.voicepilot.ui.IncomingCallActivity
import nl.zenrolor.voicepilot.ui.NativeShellActivity
import nl.zenrolor.voicepilot.ui.UserSessionState
import nl.zenrolor.voicepilot.voip.ZenrolorVoiceMessagingService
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

/** The zenroLor Dialer frame against the stand-in: contact card, access routes, avatar, zenroLor call, login, voice test. */
@RunWith(RobolectricTestRunner::class)
class DialerHomeTest {
    @get:Rule val stub = StubServer()
    /**
     * The stub directory key for the seeded contact. Contact flags and avatar are read back under
     * it.
     */
    private lateinit var relId: String
    private lateinit var routeId: String

    @Before
    fun seed() {
        stub.pair()
        relId = stub.server.addContact(VoiceContactDto(displayName = "Anna de Vries", isZenrolor = true, callable = true))
        routeId = stub.server.addAccessRoute(relId, "+31612345678", label = "Mobiel")
    }

    private fun openCard(): Activity {
        // Also points Ui.screen at this activity, so every following Ui call reads it.
        val a = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get().also { Ui.screen = it }
        Ui.click("Anna de Vries")
        // Routes show their label and the number's last three digits: "+31612345678" ends in 678.
        Ui.await("Mobiel · ••• 678")
        return a
    }

    @Test
    fun favouriteIsHeldByTheServer() {
        openCard()
        Ui.click("Markeer als favoriet")
        // getValue throws if the contact is missing. Until "favorite" is among its flags, the
        // probe returns null and polling continues.
        Ui.until { "favorite".takeIf { it in stub.server.directory.contacts.getValue(relId).flags } }
        Ui.await("Verwijder uit favorieten")
    }

    @Test
    fun renamesAnAccessRoute() {
        openCard()
        Ui.click("Hernoemen")
        // Ui.setText retries until a text field accepts the value, so it also waits for the rename
        // field to appear.
        Ui.setText("Werk")
        Ui.click("Opslaan")
        // A null label, or any label other than "Werk", keeps the poll going.
        Ui.until { stub.server.directory.routes.getValue(routeId).label?.takeIf { it == "Werk" } }
        Ui.await("Werk · ••• 678")
    }

    @Test
    fun cameraPhotoBecomesTheAvatar() {
        // Granted before the card opens; the test expects the Camera click to start an activity
        // for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = openCard()
        Ui.click("Camera")
        val started = shadowOf(activity).nextStartedActivityForResult
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // A 4x4 bitmap in the "data" extra, the thumbnail extra of an image capture result. The
        // test only waits for the stub contact's avatar to become non-null.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        Ui.until { stub.server.directory.contacts.getValue(relId).avatar }
    }

    @Test
    fun zenrolorCallRingsThisPhoneAndItsRecentKeepsTheOutcome() {
        val fcm = Robolectric.buildService(ZenrolorVoiceMessagingService::class.java).create().get()
        // The token is set first, so pushes for this device are queued under "fcm-1" and can be
        // taken below.
        fcm.onNewToken("fcm-1")
        openCard()
        Ui.click("Bel met zenroLor")
        Ui.await("Gesprek met Anna de Vries wordt opgebouwd…")
        // Delivered as the push service would: the stand-in's invite for the outgoing session.
        stub.server.takePushes("fcm-1").forEach { fcm.onMessageReceived(RemoteMessage.Builder("zenrolor@fcm").setData(it).build()) }
        val telecom = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager::class.java))
        // Waits for the call the invite registered with the shadow TelecomManager, then admits it.
        telecom.allowIncomingCall(Ui.until { telecom.allIncomingCalls.lastOrNull() })
        val started = shadowOf(ZenrolorApp.instance).nextStartedActivity
        // The admitted call starts an activity from the application. It is built here and becomes
        // the Ui screen.
        Ui.screen = Robolectric.buildActivity(IncomingCallActivity::class.java, started).setup().get()
        Ui.await("Verbinden…")
        Ui.click("Weigeren")
        // The stub server keeps the call's outcome on the first recents entry.
        Ui.until { stub.server.directory.recents.first().outcome.takeIf { it == "declined" } }
    }

    @Test
    fun refusedLoginShowsItsMessageAndAnApprovedOneSignsIn() {
        ZenrolorApp.userSessions.invalidate()
        // Dropping the user session and refreshing the shared state makes the screen show the
        // signed-out "Inloggen" action.
        UserSessionState.refresh()
        Ui.screen = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()
        Ui.click("Recent")
        Ui.click("Inloggen")
        Ui.await("Keur de inlogcode", substring = true)
        // logins is a LinkedHashMap, so the last key is the code the click just started. denyLogin
        // returns false unless that code is still pending.
        assertTrue(stub.server.denyLogin(stub.server.accounts.logins.keys.last()))
        // 8_000 ms caps this wait below the 15 s default.
        Ui.await("De koppeling is geweigerd.", timeout = 8_000)

        Ui.click("Inloggen")
        Ui.await("Keur de inlogcode", substring = true)
        assertTrue(stub.server.approveLogin(stub.server.accounts.logins.keys.last()))
        // takeIf { it } turns false into null, so polling lasts until signedIn is true.
        Ui.until(8_000) { UserSessionState.signedIn.value.takeIf { it } }
        Ui.until { true.takeIf { "Inloggen in je browser" !in Ui.labels() } }
    }

    @Test
    fun voiceTestListsTheServersDeliveryLines() {
        val creds = ZenrolorApp.credentials.load()!!
        val reg = ZenrolorApp.api.registerVoiceClient(creds, "push-token-1")
        // Registers one voice client through the API and stores its id. The cast throws if
        // registration was refused.
        ZenrolorApp.voiceClients.store((reg as nl.zenrolor.voicepilot.net.ApiResult.Ok).value.clientId)
        Ui.screen = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()
        Ui.click("Menu")
        Ui.click("Voice test")
        Ui.click("Test: bel deze telefoon")
        Ui.await("push verstuurd", substring = true)
        // Exactly one such label, matching the single registered client.
        assertEquals(1, Ui.labels().count { it == "1 van 1 clients bereikt." })
    }

    /** Drives [screen] through ComposeTesting, waiting (frames included) until what a step needs shows. */
    private object Ui {
        /**
         * Using any Ui call before this is set throws UninitializedPropertyAccessException.
         */
        lateinit var screen: Activity

        fun labels(): List<String> = ComposeTesting.texts(screen)

        /**
         * Runs ComposeTesting.idle() before each probe so frames settle. Any IllegalStateException
         * from the wait is rethrown with the labels on screen at that moment.
         */
        fun <T : Any> until(timeout: Long = 15_000, probe: () -> T?): T = try {
            StubServer.await(timeout) { ComposeTesting.idle(); probe() }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("timed out; on screen: ${labels()}", e)
        }

        fun await(label: String, substring: Boolean = false, timeout: Long = 15_000) =
            until(timeout) { labels().firstOrNull { if (substring) label in it else it == label } }

        fun click(label: String) {
            // Waiting first keeps the click from running before the label has been composed.
            await(label)
            ComposeTesting.click(screen, label)
        }

        /**
         * runCatching turns a failed setText into null, so until retries it until a field accepts
         * the value.
         */
        fun setText(value: String) = until { runCatching { ComposeTesting.setText(screen, value) }.getOrNull() }
    }
}
