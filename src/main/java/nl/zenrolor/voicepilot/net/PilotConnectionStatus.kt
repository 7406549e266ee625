package nl.zenrolor.voicepilot.net

/** Connection state for the pilot card, with the last success time and the current error code. */
data class PilotConnectionStatus(
    val state: PilotConnectionState,
    val lastSuccessMillis: Long? = null,
    val lastErrorCode: String? = null,
)
