package nl.zenrolor.voicepilot.telecom

/**
 * Pure state-machine helper for the in-call screen. Decides the ending/finished
 * transitions and guarantees the screen closes within SAFETY_TIMEOUT_MILLIS after
 * the user asked to end the call, even if no terminal platform state arrives.
 */
object CallLifecycle {
    const val SAFETY_TIMEOUT_MILLIS = 4_000L

    /** User pressed end: show "disconnecting" and mark the call as ending. */
    fun onUserEndRequest(state: CallUiState): CallUiState =
        state.copy(stateLabel = "disconnecting", ending = true)

    /** Apply a real platform call-state change and detect terminal disconnect. */
    fun onPlatformState(state: CallUiState, label: String): CallUiState = when (label) {
        "disconnected" -> state.copy(active = false, stateLabel = label, ending = false, finished = true)
        "disconnecting" -> state.copy(active = true, stateLabel = label, ending = true)
        else -> state.copy(active = true, stateLabel = label)
    }

    /** Should the in-call Activity close itself now? True when the call is terminal,
     *  or when we're ending and the safety window has elapsed. */
    fun shouldClose(
        state: CallUiState,
        endingSinceMillis: Long?,
        nowMillis: Long,
        timeoutMillis: Long = SAFETY_TIMEOUT_MILLIS,
    ): Boolean {
        // A terminal disconnect closes at once, whether or not an end request was ever timed.
        if (state.finished) return true
        // Without a recorded start time the window cannot elapse, so an ending call stays open
        // until the platform reports disconnect.
        if (state.ending && endingSinceMillis != null) {
            // Inclusive: with the 4000 ms default, ending at 10000 closes at exactly 14000.
            return nowMillis - endingSinceMillis >= timeoutMillis
        }
        return false
    }

    /** Human status label for the in-call screen (Dutch). */
    fun statusText(state: CallUiState): String = when {
        // Flags win over the label, so a user end request shows "Beëindigen…" even while the label
        // still says "active".
        state.finished -> "Beëindigd"
        state.ending -> "Beëindigen…"
        else -> when (state.stateLabel) {
            "active" -> "In gesprek"
            "ringing" -> "Komt binnen"
            "dialing" -> "Verbinden…"
            "connecting" -> "Verbinden…"
            "holding" -> "In de wacht"
            "disconnected" -> "Beëindigd"
            "disconnecting" -> "Beëindigen…"
            else -> "Gesprek"
        }
    }
}
