package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

/**
 * A short-lived override decision targeted at one line ([lineKey]) and provider
 * ([providerLabel]), evaluated locally by [OneShotGate].
 */
@Serializable
data class OneShotOverride(
    val overrideId: String,
    val lineKey: String,
    val providerLabel: String,
    val classification: String,
    /** Raw decision string, e.g. "ROUTE_TO_ZENROLOR". */
    val decision: String,
    /** Expiry timestamp, parsed by the caller-supplied function in [OneShotGate]. */
    val expiresAt: String,
)
