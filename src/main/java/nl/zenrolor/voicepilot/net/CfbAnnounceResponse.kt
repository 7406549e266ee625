package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer to a CFB announce: the session, the marker the return leg carries, and its ISO expiry. */
@Serializable
data class CfbAnnounceResponse(
    @SerialName("session_id") val sessionId: String,
    val marker: String? = null,
    @SerialName("expires_at") val expiresAt: String,
)
