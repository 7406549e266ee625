package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Marks a temporary contact; [expiresAt] is an ISO instant, or null for no expiry. */
@Serializable
data class TemporaryDto(
    @SerialName("expires_at") val expiresAt: String? = null,
)
