package nl.zenrolor.voicepilot.policy

import kotlinx.serialization.Serializable

/**
 * Beleidsregel per beller ([callerKey]). De beslissing staat in [decision];
 * ontbrekende velden krijgen bij het inlezen hun standaardwaarde.
 */
@Serializable
data class PolicyEntry(
    val callerKey: String,
    val relationshipRef: String? = null,
    val profileRef: String? = null,
    val contextRef: String? = null,
    val decision: String = "ROUTE_TO_ZENROLOR",
    val vip: Boolean = false,
    val revoked: Boolean = false,
    val windows: List<TimeWindow> = emptyList(),
    val temporaryCodeRef: String? = null,
    val temporaryCodeExpiresAt: String? = null,
)
