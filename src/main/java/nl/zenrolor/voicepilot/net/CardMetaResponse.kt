package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * List of card profiles; empty when the field is absent.
 */
@Serializable
data class CardMetaResponse(
    val profiles: List<CardProfileDto> = emptyList(),
)
