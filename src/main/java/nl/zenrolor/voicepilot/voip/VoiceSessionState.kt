package nl.zenrolor.voicepilot.voip

/** Lifecycle of one self-managed voice session. */
enum class VoiceSessionState {
    RINGING, ACTIVE, HOLD, ENDED, FAILED;

    /** ENDED and FAILED are final: nothing leaves them. */
    val isTerminal: Boolean get() = this == ENDED || this == FAILED
}
