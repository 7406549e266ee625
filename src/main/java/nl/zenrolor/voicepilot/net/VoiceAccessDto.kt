package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One reachability route of a contact; [direction] is `outgoing` or `incoming`. */
@Serializable
data class VoiceAccessDto(
    val id: String? = null,
    val direction: String = "",
    val label: String = "",
    val masked: String? = null,
    @SerialName("has_id_tag") val hasIdTag: Boolean = false,
    val status: String = "",
) {
    // The masked value stays out of logs.
    override fun toString(): String = "VoiceAccessDto(direction=$direction, status=$status)"
}

/** Answer to voice-dial `access`. */
@Serializable
data class VoiceAccessResponse(
    val access: List<VoiceAccessDto> = emptyList(),
) {
    override fun toString(): String = "VoiceAccessResponse(n=${access.size})"
}
