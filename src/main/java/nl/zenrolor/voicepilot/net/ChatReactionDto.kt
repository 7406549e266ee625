/*
 * Serializable value holding an emoji, a count and a flag, each taking its default when missing
 * from decoded input.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatReactionDto(
    val emoji: String = "",
    val count: Int = 0,
    val mine: Boolean = false,
) {
    override fun toString(): String = "ChatReactionDto(emoji=$emoji, count=$count, mine=$mine)"
}
