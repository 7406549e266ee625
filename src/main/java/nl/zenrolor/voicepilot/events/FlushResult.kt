package nl.zenrolor.voicepilot.events

/** Outcome of [EventTransport.flush]. */
sealed interface FlushResult {
    /**
     * remaining is the queue size after the send.
     */
    data class Delivered(val count: Int, val remaining: Int) : FlushResult
    data object Empty : FlushResult
    data object NotConfigured : FlushResult
    /**
     * queued is the whole queue, not only the due events.
     */
    data class NoActiveRun(val queued: Int) : FlushResult
    /** A transient failure: the events stay queued with backoff. */
    data class Retrying(val code: String, val queued: Int) : FlushResult
    /** The server refused the batch; its events stay queued until their attempts run out. */
    data class Failed(val code: String) : FlushResult
}
