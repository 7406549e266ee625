package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer to voice-dial `lookup` for a typed number. */
@Serializable
data class VoiceLookupResponse(
    val complete: Boolean = false,
    val known: Boolean = false,
    @SerialName("is_self") val isSelf: Boolean = false,
    val match: VoiceContactDto? = null,
    val matches: List<VoiceContactDto> = emptyList(),
    val suggestions: List<VoicePhoneSuggestionDto> = emptyList(),
) {
    override fun toString(): String = "VoiceLookupResponse(complete=$complete, known=$known, n=${matches.size})"
}
