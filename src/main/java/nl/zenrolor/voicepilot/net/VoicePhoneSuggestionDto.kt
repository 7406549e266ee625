/*
 * Serializable pair of a contact entry and an optional masked string; missing fields fall back to
 * defaults when decoded.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class VoicePhoneSuggestionDto(
    val entry: VoiceContactDto = VoiceContactDto(),
    val masked: String? = null,
) {
    /**
     * Returns fixed text, so printing or logging this object shows neither field's value.
     */
    override fun toString(): String = "VoicePhoneSuggestionDto()"
}
