package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer to voice-client `register`. */
@Serializable
data class VoiceClientRegistration(
    @SerialName("client_id") val clientId: String,
)

/** Answer to voice-client `client_token`: a transport access token for this client. */
@Serializable
data class VoiceClientToken(
    @SerialName("access_token") val accessToken: String,
    val identity: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
) {
    override fun toString(): String = "VoiceClientToken(identity=$identity)"
}

/** Answer to voice-client `deliver` (voice test): the session rung and its state. */
@Serializable
data class VoiceDeliverResponse(
    @SerialName("voice_session_id") val voiceSessionId: String? = null,
    val status: String = "",
    val lines: List<VoiceDeliverLineDto> = emptyList(),
)

/** One voice client's line of a voice-test delivery. */
@Serializable
data class VoiceDeliverLineDto(
    @SerialName("client_id") val clientId: String = "",
    val platform: String? = null,
    val status: String? = null,
    val error: String? = null,
)

/** Answer to voice-lab `events`. */
@Serializable
data class EventsAccepted(
    val accepted: Int = 0,
)
