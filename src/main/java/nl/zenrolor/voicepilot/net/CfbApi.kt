package nl.zenrolor.voicepilot.net

import java.time.Instant

/** Request bodies for the call-forward (CFB) endpoint: announce a forward, report its outcome. */
object CfbApi {
    /**
     * Announce and outcome share this path; the action field tells them apart.
     */
    const val PATH = "/api/public/native/cfb"

    /** [callerKey] is the hashed caller key; raw numbers are never sent. */
    fun announceBody(lineKey: String, callerKey: String?, contextRef: String?, canvasRunId: String?): String =
        CanonicalJson.obj(
            linkedMapOf(
                "action" to "announce",
                "line_key" to lineKey,
                "caller_key" to callerKey,
                "context_ref" to contextRef,
                "canvas_run_id" to canvasRunId,
            ),
        )

    /**
     * linkedMapOf keeps the key order, with action first.
     */
    fun outcomeBody(sessionId: String, outcome: String, reason: String?): String =
        CanonicalJson.obj(linkedMapOf("action" to "outcome", "session_id" to sessionId, "outcome" to outcome, "reason" to reason))

    /** Epoch millis of an ISO instant; unparseable input gives 0 (already expired). */
    fun expiryMillis(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
}
