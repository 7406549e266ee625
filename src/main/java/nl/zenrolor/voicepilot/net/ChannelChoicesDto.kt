package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** The selectable entries per channel of a contact. */
@Serializable
data class ChannelChoicesDto(
    val call: List<ChannelChoiceDto> = emptyList(),
)
