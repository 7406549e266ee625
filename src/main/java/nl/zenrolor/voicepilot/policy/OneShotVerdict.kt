package nl.zenrolor.voicepilot.policy

/** Result of evaluating a one-shot against the local policy. */
data class OneShotVerdict(
    val applies: Boolean,
    val reason: OneShotReason,
    val overrideId: String? = null,
    val lineKey: String? = null,
    val classification: String? = null,
    val decision: VoiceDecision = VoiceDecision.FALLBACK,
    /** True when the configured route is unavailable. */
    val routeUnavailable: Boolean = false,
)
