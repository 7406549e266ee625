package nl.zenrolor.voicepilot.net

import java.time.Instant

/** Request body for consuming a one-shot override, and the expiry rule its gate uses. */
object OneShotApi {
    const val PATH = "/api/public/native/one-shot"

    fun consumeBody(overrideId: String, lineKey: String, reason: String): String =
        CanonicalJson.obj(linkedMapOf("action" to "consume", "override_id" to overrideId, "line_key" to lineKey, "reason" to reason))

    /** Epoch millis of an ISO instant; unparseable input gives 0, so the override counts as expired. */
    fun expiryMillis(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
}
