/*
 * Drives PilotActivity under Robolectric against the StubServer rule. Each test pairs a device,
 * gives that device a policy whose run id is "run-1", launches the activity and waits for the
 * startup policy sync before clicking anything. Events are then read back from the stub server
 * under that run id, and syncs from its policySyncs list, where index 0 is always the startup
 * sync. The first test covers queue flushing and a manual sync. The second covers the server-check
 * button, which needs a SIM line to be visible before launch.
 */
package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.telephony.SubscriptionManager
import kotlinx.serialization.json.jsonPrimitive
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PilotTest {
    @get:Rule val stub = StubServer()

    @Test fun queueFlushAndManualSyncReachTheServer() {
        val creds = stub.pair()
        // The run id given here is the key that eventsFor("run-1") uses further down. Events the
        // app sends under this policy are filed under it.
        stub.server.setPolicy(creds.deviceId, null, "v3", runId = "run-1")
        val activity = Robolectric.buildActivity(PilotActivity::class.java).setup().get()
        // The startup check syncs first; the bridge event it emits afterwards waits in the queue.
        StubServer.await { ComposeTesting.idle(); stub.server.policySyncs.firstOrNull() }

        ComposeTesting.click(activity, "Voice Lab-wachtrij versturen")
        // The prefix includes the count 1, so this wait only ends when exactly the one queued
        // bridge event has been sent.
        StubServer.await { ComposeTesting.texts(activity).firstOrNull { it.startsWith("1 event(s) verzonden") } }
        // The flush sends only the event that was waiting in the queue. Nothing else has reached
        // the run yet.
        assertEquals(listOf("NativeBridgeConnected"), stub.server.eventsFor("run-1").map { it["type"]!!.jsonPrimitive.content })

        ComposeTesting.click(activity, "Nu synchroniseren")
        // await returns only after both report types are present, so types is never a partial
        // list. containsAll ignores the order in which they arrived.
        val types = StubServer.await {
            ComposeTesting.idle()
            stub.server.eventsFor("run-1").map { it["type"]!!.jsonPrimitive.content }
                .takeIf { it.containsAll(listOf("DeviceCapabilityReport", "DualSimReachabilityResult")) }
        }
        // Three events: the flushed NativeBridgeConnected plus the two reports. A duplicate report
        // would make this fail.
        assertEquals(3, types.size)
        // The manual trigger is an explicit sync, and its summary replaces the busy label.
        assertEquals("true", stub.server.policySyncs.last()["explicit"]!!.jsonPrimitive.content)
        // Waits until the button label is back and a summary starting with "beleid:" is shown.
        StubServer.await { ComposeTesting.texts(activity).takeIf { "Nu synchroniseren" in it && it.any { t -> t.startsWith("beleid:") } } }
    }

    @Test fun manualServerCheckRightAfterLaunchSyncsExplicitly() {
        val creds = stub.pair()
        stub.server.setPolicy(creds.deviceId, null, "v3", runId = "run-1")
        // The check's button shows with a SIM line known.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The shadow subscription and the permission are set before the activity is built, so the
        // SIM reading at startup already sees slot 0.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
        )
        val activity = Robolectric.buildActivity(PilotActivity::class.java).setup().get()
        StubServer.await { ComposeTesting.idle(); stub.server.policySyncs.firstOrNull() }

        ComposeTesting.click(activity, "Serververbinding controleren")
        // getOrNull(1) keeps polling until a second sync exists. Index 0 is the startup sync
        // awaited just above.
        val manual = StubServer.await { ComposeTesting.idle(); stub.server.policySyncs.getOrNull(1) }
        assertEquals("true", manual["explicit"]!!.jsonPrimitive.content)
    }
}
