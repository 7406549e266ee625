package nl.zenrolor.voicepilot.voip

/**
 * App-local UI state for the active call, derived from [VoiceSessionState]
 * plus the local mute/speaker toggles.
 */
data class ZenrolorCallUiState(
    val voiceSessionId: String? = null,
    val sessionState: VoiceSessionState? = null,
    val failureCode: String? = null,
    val caller: VoiceCallerContext = VoiceCallerContext.UNKNOWN,
    val outgoing: Boolean = false,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    /** Epoch-millis the call connected; 0 while not connected. */
    val connectedAtMillis: Long = 0L,
)
