package nl.zenrolor.voicepilot.policy

/** Result of evaluating local or cached policy for an incoming call. */
data class PolicyOutcome(
    val decision: VoiceDecision,
    val reason: String,
    val matched: Boolean,
    val vip: Boolean,
    val profileRef: String?,
    val contextRef: String?,
    val lineKnown: Boolean,
)
