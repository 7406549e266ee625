package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * One selectable channel entry as sent over the wire. Every field is
 * optional on decode and falls back to its default when absent.
 */
@Serializable
data class ChannelChoiceDto(
    val key: String = "",
    val value: String = "",
    val label: String? = null,
    val favourite: Boolean = false,
    val idTag: String? = null,
    val code: String? = null,
    val fromRegistry: Boolean = false,
    val href: String? = null,
) {
    /**
     * Shows only the two flags; none of the string fields appear in the
     * output.
     */
    override fun toString(): String = "ChannelChoiceDto(fav=$favourite, reg=$fromRegistry)"
}
