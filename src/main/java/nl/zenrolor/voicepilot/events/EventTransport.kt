/*
 * Keeps a bounded, persisted queue of voice-lab events and posts them to the server in batches
 * grouped by run. deliver appends under the lock; flush picks the due events and groups them by
 * their own run id, or else the active run. It hands each group to send, which removes delivered
 * events or raises their attempts and backoff. Every queue change goes through persist, so memory
 * and store stay in step, and load restores the queue when the transport is built.
 */
package nl.zenrolor.voicepilot.events

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.NativeApiClient
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.policy.KeyValueStore

/**
 * The persisted event queue and its delivery to the server, attributed to the active run.
 * A failed batch stays queued with [QueuedEvent.backoffMillis]; an event is dropped once its
 * attempts are used up or when the queue overflows.
 */
class EventTransport(
    private val api: NativeApiClient,
    private val credentialsProvider: () -> PilotCredentials?,
    private val runIdProvider: () -> String?,
    private val store: KeyValueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private var queue: List<QueuedEvent> = load()
    private var delivered = 0
    private var dropped = 0
    private var lastErrorCode: String? = null
    private var lastDeliveryMillis: Long? = null

    /** The run events are attributed to now. */
    val activeRunId: String? get() = runIdProvider()

    /** Queues [event]; sending happens on [flush]. */
    fun deliver(event: VoiceLabEvent) = synchronized(lock) {
        val next = queue + QueuedEvent(UUID.randomUUID().toString(), event)
        // Overflow trims the oldest events: with 200 queued, one more gives 201, dropped grows by
        // 1, and takeLast keeps the newest 200.
        dropped += (next.size - MAX_QUEUE).coerceAtLeast(0)
        persist(next.takeLast(MAX_QUEUE))
    }

    /**
     * Sends the events that are due, one batch, each under its own run; an event without one goes
     * under the active run and waits while there is none. Blocking: call off the main thread.
     */
    fun flush(): FlushResult {
        val creds = credentialsProvider() ?: return FlushResult.NotConfigured
        val now = clock()
        val activeRunId = runIdProvider()
        val batch = synchronized(lock) {
            if (queue.isEmpty()) return FlushResult.Empty
            // Only events whose backoff time has passed are taken, in queue order, at most
            // MAX_BATCH of them.
            queue.filter { it.nextAttemptAtMillis <= now }.take(MAX_BATCH)
        }
        // An event keeps the run it was recorded under; one without a run goes under the active
        // run. Example: runs a and null with active run b give groups a and b; with no active run
        // the null group stays null.
        val runs = batch.groupBy { it.event.runId ?: activeRunId }
        if (batch.isEmpty()) return FlushResult.Retrying("backoff", queue.size)
        // Every due event lacks a run and there is no active run, so nothing is sent and the
        // events stay queued.
        if (runs.keys == setOf(null)) return FlushResult.NoActiveRun(queue.size)
        // A null group is skipped, and its events remain queued for a later flush that has an
        // active run.
        val results = runs.mapNotNull { (runId, events) -> runId?.let { send(creds, it, events, now) } }
        // The first non-delivered result decides the outcome; otherwise the delivered counts are
        // summed, with the current queue size as remaining.
        return results.firstOrNull { it !is FlushResult.Delivered }
            ?: FlushResult.Delivered(results.sumOf { (it as FlushResult.Delivered).count }, queue.size)
    }

    private fun send(creds: PilotCredentials, runId: String, batch: List<QueuedEvent>, now: Long): FlushResult {
        // Events are matched back by nonce because the queue may change between picking the batch
        // and receiving the answer.
        val sent = batch.map { it.nonce }.toSet()
        return when (val r = api.sendEvents(creds, runId, batch)) {
            is ApiResult.Ok -> synchronized(lock) {
                persist(queue.filterNot { it.nonce in sent })
                delivered += batch.size
                lastDeliveryMillis = now
                lastErrorCode = null
                FlushResult.Delivered(batch.size, queue.size)
            }
            is ApiResult.Failure -> synchronized(lock) {
                // Only events of this batch get another attempt and a later next attempt time; the
                // rest of the queue is left as it was.
                val retried = queue.map { q ->
                    if (q.nonce !in sent) q
                    else q.copy(attempts = q.attempts + 1, nextAttemptAtMillis = now + QueuedEvent.backoffMillis(q.attempts + 1))
                }
                // Events whose attempts are used up are counted as dropped and removed in the same
                // write.
                dropped += retried.count { it.exhausted }
                persist(retried.filterNot { it.exhausted })
                lastErrorCode = r.code
                // network_error, rate_limited, http_408, http_429 and any http_5xx give Retrying.
                // Anything else, for example http_401, gives Failed; either way the events stay
                // queued with the same backoff.
                if (transient(r.code)) FlushResult.Retrying(r.code, queue.size) else FlushResult.Failed(r.code)
            }
        }
    }

    fun status(): TransportStatus = synchronized(lock) {
        TransportStatus(
            configured = credentialsProvider() != null,
            activeRunId = runIdProvider(),
            queued = queue.size,
            delivered = delivered,
            dropped = dropped,
            lastErrorCode = lastErrorCode,
            lastDeliveryMillis = lastDeliveryMillis,
        )
    }

    /** Empties the queue and the counters. */
    fun reset() = synchronized(lock) {
        queue = emptyList()
        store.remove(KEY)
        delivered = 0
        dropped = 0
        lastErrorCode = null
        lastDeliveryMillis = null
    }

    private fun transient(code: String) =
        code == "network_error" || code == "rate_limited" || code == "http_408" || code == "http_429" || code.startsWith("http_5")

    private fun persist(next: List<QueuedEvent>) {
        queue = next
        store.put(KEY, JsonArray(next.map { stored(it) }).toString())
    }

    private fun load(): List<QueuedEvent> = runCatching {
        // A missing key gives an empty queue. An entry that fails to restore is skipped on its
        // own, while unparseable text empties the whole queue.
        Json.parseToJsonElement(store.get(KEY) ?: return emptyList()).let { it as JsonArray }.mapNotNull { el ->
            runCatching { fromStored(el.jsonObject) }.getOrNull()
        }
    }.getOrDefault(emptyList())

    companion object {
        private const val KEY = "voice_lab_queue_v1"
        const val MAX_QUEUE = 200
        const val MAX_BATCH = 50

        private fun primitive(v: Any?): JsonPrimitive = when (v) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

        /** One event in the sent shape, plus what the queue needs to restore it. */
        private fun stored(q: QueuedEvent) = JsonObject(
            Json.parseToJsonElement(NativeApiClient.eventJson(q)).jsonObject + mapOf(
                "occurred_at_ms" to JsonPrimitive(q.event.occurredAtMillis),
                "run_id" to primitive(q.event.runId),
                "attempts" to JsonPrimitive(q.attempts),
                "next_attempt_at" to JsonPrimitive(q.nextAttemptAtMillis),
            ),
        )

        private fun fromStored(o: JsonObject): QueuedEvent {
            fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
            val meta = o["metadata"]?.jsonObject.orEmpty().mapValues { (_, e) ->
                val p = e.jsonPrimitive
                // Non-string values come back as a boolean, then a whole number, then a double, so
                // an Int saved here returns as a Long.
                if (p.isString) p.content else p.booleanOrNull ?: p.longOrNull ?: p.doubleOrNull
            }
            return QueuedEvent(
                nonce = str("nonce")!!,
                event = VoiceLabEvent(
                    runId = str("run_id"),
                    type = VoiceLabEventType.entries.first { it.wire == str("type") },
                    stage = BridgeStage.entries.first { it.wire == str("stage") },
                    occurredAtMillis = o["occurred_at_ms"]!!.jsonPrimitive.long,
                    providerCode = str("provider_code"),
                    errorCode = str("error_code"),
                    metadata = meta,
                ),
                attempts = o["attempts"]!!.jsonPrimitive.int,
                nextAttemptAtMillis = o["next_attempt_at"]!!.jsonPrimitive.long,
            )
        }
    }
}
