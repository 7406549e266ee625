package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

/**
 * Per-line routing policy.
 */
@Serializable
data class LinePolicy(
    val lineKey: String,
    val known: Boolean = false,
    val defaultDecision: String = "FALLBACK",
    val outsideWindowDecision: String = "ROUTE_TO_ZENROLOR",
    val windows: List<TimeWindow> = emptyList(),
    val anonymousDecision: String = "ROUTE_TO_ZENROLOR",
    val unknownCallerDecision: String = "ROUTE_TO_ZENROLOR",
    val fallbackMode: String = "none",
    val ringtoneRef: String? = null,
    // Pilot call-forwarding flag for this line; off by default.
    val cfbPilot: Boolean = false,
    // Provider label used for pilot forwarding; null when unset.
    val cfbProviderLabel: String? = null,
)
