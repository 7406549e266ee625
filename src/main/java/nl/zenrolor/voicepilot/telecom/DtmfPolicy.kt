package nl.zenrolor.voicepilot.telecom

/**
 * Pure DTMF send policy for the in-call keypad, separated from the Android calls
 * in [CallRegistry.playDtmf]: digits are relayed only to an active call.
 */
object DtmfPolicy {
    // Standard 12-key phone keypad, in display order.
    val KEYS: List<Char> = listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#')
    /**
     * A set gives constant-time lookup while KEYS keeps the display order.
     */
    private val ALLOWED = KEYS.toSet()

    /**
     * Only the twelve keypad characters pass; letters such as A–D are rejected.
     */
    fun isValidDigit(digit: Char): Boolean = digit in ALLOWED

    /** A live, connected call the keypad may transmit to. */
    fun canSend(state: CallUiState): Boolean =
        state.stateLabel == "active" && !state.ending && !state.finished

    /** Transmit only when a call is active AND the digit is a real keypad key. */
    fun shouldSend(state: CallUiState, digit: Char): Boolean =
        canSend(state) && isValidDigit(digit)
}
