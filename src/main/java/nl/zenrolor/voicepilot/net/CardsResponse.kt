/*
 * Decoded cards answer, empty when absent; toString prints only the count.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** Answer to cards `list`. */
@Serializable
data class CardsResponse(
    val cards: List<CardDto> = emptyList(),
) {
    override fun toString(): String = "CardsResponse(n=${cards.size})"
}
