package nl.zenrolor.voicepilot.telecom

import android.Manifest
import android.content.ComponentName
import android.net.Uri
import android.telecom.CallScreeningService.CallResponse
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import java.time.Instant
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.events.FlushResult
import nl.zenrolor.voicepilot.policy.CallerKey
import nl.zenrolor.voicepilot.policy.DeviceSalt
import nl.zenrolor.voicepilot.policy.SyncResult
import nl.zenrolor.voicepilot.policy.SyncTrigger
import nl.zenrolor.voicepilot.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The screening service on a known pilot SIM against the stand-in: policy, CFB return leg, one-shot, events. */
@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    @get:Rule val stub = StubServer()
    private val app get() = ZenrolorApp.instance
    /**
     * One hour ahead as an ISO instant, so both the bundle and the one-shot are still valid during
     * the test.
     */
    private val expires = Instant.now().plusSeconds(3600).toString()
    /**
     * unknownCallerDecision ALLOW is what lets through any number that has no entry.
     */
    private val line = """{"lineKey":"sub:1","known":true,"unknownCallerDecision":"ALLOW","cfbPilot":true,"cfbProviderLabel":"Pilot Mobile"}"""

    /**
     * Bundle entries hold this derived key, so the test builds them the same way the app looks
     * them up.
     */
    private fun key(number: String) = CallerKey.derive(DeviceSalt.get(app), number)!!

    /** Pairs, gives the device SIM 1 of "Pilot Mobile" and syncs [extra] into a bundle for that line. */
    private fun setUp(extra: String): String {
        val creds = stub.pair()
        // The permission lets the service read the active subscriptions set up next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Pilot Mobile").buildSubscriptionInfo(),
        )
        // extra must be one or more JSON members; it is appended after "lines" in the same object.
        val bundle = """{"policyVersion":"v1","expiresAt":"$expires","lines":[$line],$extra}"""
        stub.server.setPolicy(creds.deviceId, bundle, "v1", runId = "run-1")
        assertEquals(SyncResult.Updated("v1"), ZenrolorApp.sync.sync(SyncTrigger.MANUAL))
        return creds.deviceId
    }

    private fun screen(number: String): CallResponse {
        // A new service for each screened call; the response is read back from its shadow.
        val service = Robolectric.setupService(ZenrolorCallScreeningService::class.java)
        service.onScreenCall(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null))
                .setAccountHandle(PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "1"))
                .build(),
        )
        return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
    }

    @Test
    fun allowsBlocksRoutesLetsTheReturnLegThroughOnceAndFlushesItsEvents() {
        setUp(""""entries":[{"callerKey":"${key("0611111111")}","decision":"BLOCK"},""" +
            """{"callerKey":"${key("0622222222")}","decision":"ROUTE_TO_ZENROLOR"}]""")

        // The number has no entry, so the unknown-caller default allows it.
        assertFalse(screen("0633333333").disallowCall)
        val blocked = screen("0611111111")
        // A blocked call is refused and also kept out of the call log.
        assertTrue(blocked.disallowCall && blocked.skipCallLog)
        // The spaced form still matches the key of 0622222222. The routed call is refused but
        // stays in the call log, and the server gets a CFB session.
        val routed = screen("06 22 22 22 22")
        assertTrue(routed.disallowCall && !routed.skipCallLog)
        val session = stub.server.cfbSessions.values.single()
        assertEquals("sub:1" to key("0622222222"), session.lineKey to session.callerKey)
        assertEquals("run-1", session.canvasRunId)

        // The forwarded call rings back once: let through and reported delivered; the next ring is routed anew.
        assertFalse(screen("+31622222222").disallowCall)
        // The delivery report arrives asynchronously, and the session is read under the server's
        // lock.
        assertEquals("delivered", StubServer.await { synchronized(stub.server) { session.outcome } })
        // The return leg is let through only once: the next ring is routed again and opens a
        // second session.
        assertTrue(screen("0622222222").disallowCall)
        assertEquals(2, stub.server.cfbSessions.size)

        // The flush delivers nine events; five of them are ScreeningDecision events, one per
        // screened call, in the order the calls were screened.
        assertEquals(FlushResult.Delivered(9, 0), ZenrolorApp.transport.flush())
        val sent = stub.server.eventsFor("run-1")
        val reasons = sent.filter { it.str("type") == "ScreeningDecision" }.map { (it["metadata"] as Map<*, *>)["reason"].toString() }
        // The reasons are compared as JSON-encoded values, hence the inner quotes.
        assertEquals(listOf("\"unknown_caller\"", "\"blocked\"", "\"matched\"", "\"cfb_return_leg\"", "\"matched\""), reasons)
        // None of the sent events contains the digits of the routed number.
        assertFalse(sent.toString().contains("622222222"))

        // While the server cannot be reached the events stay queued for a retry.
        screen("0633333333")
        stub.server.stop()
        assertEquals(FlushResult.Retrying("network_error", 2), ZenrolorApp.transport.flush())
        // The failed flush leaves both events queued.
        assertEquals(2, ZenrolorApp.transport.status().queued)
    }

    @Test
    fun oneShotOverrideAppliesOnceAndIsConsumed() {
        setUp(""""oneShot":{"overrideId":"os-1","lineKey":"sub:1","providerLabel":"pilot-mobile",""" +
            """"classification":"test","decision":"BLOCK","expiresAt":"$expires"}""")

        // The one-shot BLOCK applies to this call even though the number has no entry.
        assertTrue(screen("0644444444").disallowCall)
        // The consumption reaches the server asynchronously and is read under its lock.
        val consumed = StubServer.await { synchronized(stub.server) { stub.server.oneShotConsumptions.singleOrNull() } }
        assertEquals("os-1" to "one_shot", consumed.str("override_id") to consumed.str("reason"))
        // The override is consumed, so the repeat call falls back to the unknown-caller ALLOW.
        assertFalse(screen("0644444444").disallowCall)
    }
}
