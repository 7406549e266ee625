/*
 * Holds a voice session claim decoded from JSON, mapping snake_case keys onto properties;
 * direction, expires_at and display may be absent and become null.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when voice_session_id, session_state, access_token or identity is missing,
 * because those properties have no default.
 */
@Serializable
data class VoiceSessionClaim(
    @SerialName("voice_session_id") val voiceSessionId: String,
    @SerialName("session_state") val sessionState: String,
    val direction: String? = null,
    @SerialName("access_token") val accessToken: String,
    val identity: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    val display: VoiceSessionDisplay? = null,
)
