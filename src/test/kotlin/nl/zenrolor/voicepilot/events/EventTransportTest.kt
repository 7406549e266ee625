package nl.zenrolor.voicepilot.events

import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.policy.SharedPrefsStore
import nl.zenrolor.voicepilot.policy.SyncTrigger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTransportTest {
    @get:Rule val stub = StubServer()

    @Test
    fun unreachableServerBacksOffKeepsTheQueueOverARestartAndDropsAfterTheLastAttempt() {
        val creds = stub.pair()
        // With the server stopped after pairing, every flush fails with network_error.
        stub.server.stop()
        // The transport reads time only from this variable, so the test moves the clock by hand.
        var now = 1_000_000L
        val store = SharedPrefsStore(ZenrolorApp.instance, "events_test")
        // Each call builds a new transport over the same store; calling it a second time acts as a
        // process restart.
        fun transport() = EventTransport(ZenrolorApp.api, { creds }, { "run-9" }, store) { now }
        val first = transport()

        val event = VoiceLabEventSink(first).emit(
            VoiceLabEventType.CallStateChanged, BridgeStage.CallState,
            mapOf("state" to "ringing", "number" to "06 1234 5678", "sim_slot" to null),
        )
        // The event takes its run id from the supplier and keeps only the "state" key of the
        // metadata it was given.
        assertEquals("run-9" to mapOf("state" to "ringing"), event.runId to event.metadata)
        assertEquals(FlushResult.Retrying("network_error", 1), first.flush())
        // A second flush at the same instant is held back by backoff, and the attempt count stays
        // at 1.
        assertEquals(FlushResult.Retrying("backoff", 1), first.flush())

        val restarted = transport()
        // Each round moves the clock by MAX_BACKOFF_MILLIS so backoff never blocks, and the
        // attempts add up to MAX_ATTEMPTS.
        repeat(QueuedEvent.MAX_ATTEMPTS - 1) {
            now += QueuedEvent.MAX_BACKOFF_MILLIS
            restarted.flush()
        }
        assertEquals(TransportStatus(true, "run-9", 0, 0, 1, "network_error", null), restarted.status())
    }

    @Test
    fun eachEventIsSentUnderTheRunItWasRecordedIn() {
        val creds = stub.pair()
        // The first manual sync makes run-a the active run, and the event emitted next is tagged
        // with it.
        stub.server.setPolicy(creds.deviceId, null, "v1", runId = "run-a")
        ZenrolorApp.sync.sync(SyncTrigger.MANUAL)
        val first = ZenrolorApp.events.emit(VoiceLabEventType.CallStateChanged, BridgeStage.CallState, mapOf())
        stub.server.setActiveRun(creds.deviceId, "run-b")
        ZenrolorApp.sync.sync(SyncTrigger.MANUAL)
        val second = ZenrolorApp.events.emit(VoiceLabEventType.CallStateChanged, BridgeStage.CallState, mapOf())

        assertEquals(FlushResult.Delivered(2, 0), ZenrolorApp.transport.flush())
        assertEquals(listOf("run-a", "run-b"), listOf(first.runId, second.runId))
        assertEquals(1 to 1, stub.server.eventsFor("run-a").size to stub.server.eventsFor("run-b").size)
    }
}
