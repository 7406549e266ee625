package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

/**
 * The synced voice policy. Keys are camelCase on the wire, like the nested classes; decision
 * fields hold the raw strings that [decisionOf] reads.
 */
@Serializable
data class VoicePolicyBundle(
    val policyVersion: String,
    val schemaVersion: Int = 1,
    /** ISO-8601 instant after which the cache counts as stale. */
    val expiresAt: String,
    /** Kill switch. */
    val disabled: Boolean = false,
    val disabledReason: String? = null,
    /** Decision used while the cache is not fresh; null gives FALLBACK. */
    val offlineDefaultDecision: String? = null,
    val lines: List<LinePolicy> = emptyList(),
    val entries: List<PolicyEntry> = emptyList(),
    val oneShot: OneShotOverride? = null,
)
