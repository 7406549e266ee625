package nl.zenrolor.voicepilot.voip

/** Which [VoiceSessionState] changes a session may make. */
object VoiceSessionTransitions {
    fun canTransition(from: VoiceSessionState, to: VoiceSessionState): Boolean = when {
        from.isTerminal -> false
        // Every live state can end, normally or by failure.
        to.isTerminal -> true
        from == VoiceSessionState.RINGING -> to == VoiceSessionState.ACTIVE
        from == VoiceSessionState.ACTIVE -> to == VoiceSessionState.HOLD
        from == VoiceSessionState.HOLD -> to == VoiceSessionState.ACTIVE
        else -> false
    }
}
