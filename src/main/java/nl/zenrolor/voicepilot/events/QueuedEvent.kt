package nl.zenrolor.voicepilot.events

/**
 * A queued event with delivery metadata: how many delivery attempts have been made, and when the
 * next attempt is allowed.
 */
data class QueuedEvent(
    val nonce: String,
    val event: VoiceLabEvent,
    val attempts: Int = 0,
    val nextAttemptAtMillis: Long = 0L,
) {
    /** Whether the event has used up its delivery attempts. */
    val exhausted: Boolean get() = attempts >= MAX_ATTEMPTS

    companion object {
        const val MAX_ATTEMPTS: Int = 5

        // Exponential backoff (doubling) after each failed attempt, capped.
        const val BASE_BACKOFF_MILLIS: Long = 15_000L
        /**
         * 900,000 ms, fifteen minutes.
         */
        const val MAX_BACKOFF_MILLIS: Long = 15 * 60 * 1000L

        /** Backoff delay for a given number of completed (failed) attempts — doubling, capped. */
        fun backoffMillis(attempts: Int): Long {
            // Attempts at or below 1 get exponent 0. The cap at 10 keeps the shift bounded, e.g.
            // attempts 1→15s, 2→30s, 3→60s, and the 15-minute cap applies from attempts 7 on.
            val exponent = (attempts - 1).coerceIn(0, 10)
            return (BASE_BACKOFF_MILLIS * (1L shl exponent)).coerceAtMost(MAX_BACKOFF_MILLIS)
        }
    }
}
