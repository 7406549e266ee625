package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response to starting a voice session.
 */
@Serializable
data class VoiceStartResponse(
    @SerialName("voice_session_id") val voiceSessionId: String = "",
    val transport: String = "",
) {
    // The session id is left out of the string form.
    override fun toString(): String = "VoiceStartResponse(transport=$transport)"
}
