package nl.zenrolor.voicepilot.telecom

/**
 * What [VoiceCallContext] needs from the line: optional stable identifiers only.
 */
data class ScreeningLineEvidence(
    val telephonySubscriptionId: Int? = null,
    val handleId: String? = null,
    val phoneAccountAddress: String? = null,
)
