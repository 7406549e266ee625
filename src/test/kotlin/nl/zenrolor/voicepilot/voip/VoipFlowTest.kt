/*
 * Tests the VoIP path of ZenrolorVoiceMessagingService against the stub server.
 * onNewToken("fcm-1") registers a voice client, the server's pushes for that token are fed back
 * through push(), and invites turn into incoming Telecom calls that the shadow TelecomManager
 * admits. ringIncoming chains these steps and returns the ZenrolorConnection for the session.
 * Tests then act through ZenrolorCallPresentation, IncomingCallActivity or the server, and poll
 * the stub's session record for its state and outcome. Tests that ring a call or read client()
 * call onNewToken first, since both rely on the registered client.
 */
package nl.zenrolor.voicepilot.voip

import android.app.NotificationManager
import android.content.Context
import android.telecom.TelecomManager
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.StubServer.Companion.await
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.stubs.server.VoiceClients
import nl.zenrolor.voicepilot.stubs.server.cancelVoiceSession
import nl.zenrolor.voicepilot.stubs.server.createVoiceSession
import nl.zenrolor.voicepilot.stubs.server.probePushHealth
import nl.zenrolor.voicepilot.stubs.server.takePushes
import nl.zenrolor.voicepilot.stubs.server.voiceClients
import nl.zenrolor.voicepilot.ui.IncomingCallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoipFlowTest {
    @get:Rule val stub = StubServer()

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var service: ZenrolorVoiceMessagingService
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        // Pairing in each test provides the device id that invites are created for.
        deviceId = stub.pair().deviceId
        service = Robolectric.buildService(ZenrolorVoiceMessagingService::class.java).create().get()
    }

    /**
     * Wraps the data map as a message from "zenrolor@fcm" and hands it straight to the service.
     */
    private fun push(data: Map<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("zenrolor@fcm").setData(data).build())

    /**
     * single() throws unless exactly one client is registered.
     */
    private fun client(): VoiceClients.Client = stub.server.voiceClients.clients.values.single()

    private fun session(id: String) = stub.server.voiceClients.sessions.getValue(id)

    /** Rings a session through the server's invite push; Telecom lets the self-managed call in. */
    private fun ringIncoming(name: String): ZenrolorConnection {
        val id = stub.server.createVoiceSession(deviceId, displayName = name)
        // Creating the session queues an invite push for "fcm-1". takePushes drains that queue
        // into the service.
        stub.server.takePushes("fcm-1").forEach(::push)
        val telecom = shadowOf(ctx.getSystemService(TelecomManager::class.java))
        val record = await {
            // Matches on the session id in the incoming-call extras, so a call from an earlier
            // ring in the same test is never picked.
            telecom.allIncomingCalls.lastOrNull {
                it.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
                    ?.getString(ZenrolorVoipCalls.EXTRA_SESSION_ID) == id
            }
        }
        telecom.allowIncomingCall(record)
        // The connection is looked up only after admission. !! fails the test if none was
        // registered for the id.
        return ZenrolorVoipCalls.find(id)!!
    }

    @Test
    fun newTokenRegistersVoiceClientAndTransport() {
        service.onNewToken("fcm-1")

        val c = client()
        assertEquals(c.clientId, ZenrolorApp.voiceClients.clientId())
        assertEquals("fcm-1", c.pushToken)
        // A single heartbeat, sent as part of registration. The health test builds on this count.
        assertEquals(1, c.heartbeats)
        assertNotNull(c.accessToken)
        assertEquals(VoiceTransport.TransportResult.Ok, VoiceTransportProvider.current().lastRegistrationOutcome())
    }

    @Test
    fun inviteIsClaimedAnsweredAndReleased() {
        service.onNewToken("fcm-1")
        val connection = ringIncoming("Anna de Vries")
        val id = connection.voiceSessionId
        // After admission the server marks the session "claimed", and the app presents it as
        // RINGING.
        assertEquals("claimed", session(id).state)
        assertEquals(VoiceSessionState.RINGING, ZenrolorCallPresentation.state.value.sessionState)

        val started = shadowOf(ZenrolorApp.instance).nextStartedActivity
        // The launch intent carries the session id under this extra key.
        assertEquals(id, started.getStringExtra("nl.zenrolor.voice.SESSION_ID"))
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, started).setup().get()
        assertTrue("Anna de Vries" in ComposeTesting.texts(screen))
        ComposeTesting.click(screen, "Opnemen")
        // Checked right after the click, so answering must change the connection state without any
        // wait.
        assertEquals(VoiceSessionState.ACTIVE, connection.state)
        ComposeTesting.click(screen, "Dempen")
        assertTrue(ZenrolorCallPresentation.state.value.muted)

        ComposeTesting.click(screen, "Ophangen")
        assertEquals(VoiceSessionState.ENDED, connection.state)
        // The server outcome arrives later, so it is awaited before the final state "released" is
        // checked.
        assertEquals("disconnected", await { session(id).outcome })
        assertEquals("released", session(id).state)
    }

    @Test
    fun rejectWhileRingingDeclinesTheInvite() {
        service.onNewToken("fcm-1")
        val connection = ringIncoming("Carla")
        // Rejects through the presentation directly, without opening the call screen.
        ZenrolorCallPresentation.reject(connection.voiceSessionId)

        assertEquals(VoiceSessionState.ENDED, connection.state)
        assertEquals("rejected", await { session(connection.voiceSessionId).outcome })
        // The invite was answered (rejected) once: a later accept finds nothing to accept.
        assertEquals(
            VoiceTransport.TransportResult.Failure("unknown_invite"),
            VoiceTransportProvider.current().accept(connection.voiceSessionId, "t"),
        )
    }

    @Test
    fun cancelledInviteEndsTheRingingCall() {
        service.onNewToken("fcm-1")
        val connection = ringIncoming("Bert")
        stub.server.cancelVoiceSession(connection.voiceSessionId)
        // The cancel queues its own push. Delivering it must end the call and remove the
        // connection from ZenrolorVoipCalls.
        stub.server.takePushes("fcm-1").forEach(::push)

        assertEquals(VoiceSessionState.ENDED, connection.state)
        assertEquals(null, ZenrolorVoipCalls.find(connection.voiceSessionId))
        // The outcome is "disconnected", the same as after a hang-up, not "rejected".
        assertEquals("disconnected", await { session(connection.voiceSessionId).outcome })
    }

    @Test
    fun callAlertPostsOnceForARepeatedId() {
        // A call alert with a fixed call_event_id, delivered twice. This test registers no client.
        val alert = mapOf("type" to "call_alert", "v" to "1", "call_event_id" to "evt_repeat_01", "content_title" to "Beller")
        push(alert)
        push(alert)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun healthPushIsAnsweredWithAHeartbeat() {
        service.onNewToken("fcm-1")
        stub.server.probePushHealth(client().clientId)
        stub.server.takePushes("fcm-1").forEach(::push)
        // Answering the health push brings the heartbeat count from 1, set at registration, to 2.
        await { client().heartbeats.takeIf { it == 2 } }
    }
}
