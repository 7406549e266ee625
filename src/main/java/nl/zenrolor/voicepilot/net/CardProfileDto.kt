package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** A customer-card profile as the server names it. */
@Serializable
data class CardProfileDto(
    val id: String = "",
    val label: String = "",
)
