package nl.zenrolor.voicepilot.net

import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.BridgeStage
import nl.zenrolor.voicepilot.events.VoiceLabEventType
import nl.zenrolor.voicepilot.policy.SyncResult
import nl.zenrolor.voicepilot.policy.SyncTrigger
import nl.zenrolor.voicepilot.stubs.server.str
import nl.zenrolor.voicepilot.ui.NativeShellActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Network layer against the zenroLor stand-in: pairing, policy sync, a refused credential. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    @get:Rule val stub = StubServer()

    @Test
    fun pairsThroughTheShellScreenAndRefusesUsedAndMalformedCodes() {
        // The code is minted before the screen opens so the manual entry can redeem it.
        val code = stub.server.mintPairingCode()
        val activity = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()
        // This event is emitted while the app is still unpaired; it must stay queued until a run
        // exists.
        ZenrolorApp.events.emit(VoiceLabEventType.CallStateChanged, BridgeStage.CallState, mapOf())
        ComposeTesting.click(activity, "Code handmatig invullen")
        // The code goes into the first editable field on screen.
        ComposeTesting.setText(activity, code)
        ComposeTesting.click(activity, "Koppel")

        // Pairing finishes asynchronously, so the test polls until stored credentials load.
        val creds = StubServer.await { ZenrolorApp.credentials.load() }
        assertEquals(stub.server.devices.keys.single(), creds.deviceId)
        assertEquals(stub.server.baseUrl, creds.baseUrl)
        // The stand-in has no policy for the new device yet: paired, with the notice.
        StubServer.await { ComposeTesting.texts(activity).firstOrNull { it.contains("beleid ophalen is nog niet gelukt") } }
        // The event queued before pairing is kept and sent once the pairing has a run.
        stub.server.setPolicy(creds.deviceId, null, "v1", runId = "run-1")
        // The sync gives the device run-1, and the flush then sends the event queued before
        // pairing under that run.
        ZenrolorApp.sync.sync(SyncTrigger.MANUAL)
        ZenrolorApp.transport.flush()
        assertEquals(listOf("CallStateChanged"), stub.server.eventsFor("run-1").map { it.str("type") })

        val client = PairingClient()
        // Redeeming the same code a second time is refused as already_used.
        assertEquals(PairingResult.Failure("already_used"), client.redeem(stub.server.baseUrl, code, StubServer.device).first)
        // A malformed code is refused by the client itself: the server sees no second device.
        assertEquals(PairingResult.Failure("invalid_code"), client.redeem(stub.server.baseUrl, "ab-1!", StubServer.device).first)
        // Neither refusal created a second device on the server.
        assertEquals(1, stub.server.devices.size)
    }

    @Test
    fun manualSyncStoresTheAdminBundleAndThenReportsUnchanged() {
        val creds = stub.pair()
        // The expiry is one hour ahead so the bundle is still valid when it is stored.
        val expires = java.time.Instant.now().plusSeconds(3600)
        stub.server.setPolicy(
            creds.deviceId,
            """{"policyVersion":"v7","expiresAt":"$expires","lines":[{"lineKey":"sub:1","known":true,"defaultDecision":"ALLOW"}]}""",
            version = "v7",
            runId = "run-1",
        )

        // The first sync stores bundle v7 and its run.
        assertEquals(SyncResult.Updated("v7"), ZenrolorApp.sync.sync(SyncTrigger.MANUAL))
        assertEquals("ALLOW", ZenrolorApp.policyProvider.bundle?.lines?.single()?.defaultDecision)
        assertEquals("run-1", ZenrolorApp.sync.activeRunId)
        // The repeat sync gets Unchanged because the request carried the version already held,
        // which the server records.
        assertEquals(SyncResult.Unchanged("v7"), ZenrolorApp.sync.sync(SyncTrigger.MANUAL))
        assertEquals("v7", stub.server.policySyncs.last().str("known_policy_version"))
    }

    @Test
    fun refusedCredentialComesBackAsItsCode() {
        val creds = stub.pair()
        // Only the secret differs from the paired credentials, so the refusal is about the secret
        // alone.
        val result = ZenrolorApp.api.syncPolicy(creds.copy(deviceSecret = "not-the-secret"), null, true)
        assertEquals(ApiResult.Failure("invalid_credential"), result)
    }
}
