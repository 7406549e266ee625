package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Item met `{"context_id","label"}`.
 */
@Serializable
data class VoiceContextDto(
    @SerialName("context_id") val contextId: String = "",
    val label: String = "",
) {
    // Alleen de eerste 8 tekens van het context-ID tonen.
    override fun toString(): String = "VoiceContextDto(id=${contextId.take(8)})"
}
