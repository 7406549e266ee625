package nl.zenrolor.voicepilot.events

/**
 * Snapshot of the event transport health: which run events are attributed to, how many are
 * queued, how many were delivered/dropped, and the last delivery outcome.
 */
data class TransportStatus(
    val configured: Boolean,
    /** The run id events are currently attributed to. */
    val activeRunId: String?,
    /** Events queued and not yet delivered. */
    val queued: Int,
    /** Events delivered. */
    val delivered: Int,
    /** Events dropped. */
    val dropped: Int,
    /** Error code of the most recent failed delivery, if any. */
    val lastErrorCode: String?,
    /** Epoch millis of the most recent successful delivery, if any. */
    val lastDeliveryMillis: Long?,
)
