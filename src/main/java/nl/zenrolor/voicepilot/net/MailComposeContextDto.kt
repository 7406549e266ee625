package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Alias context for a mail compose turn.
 */
@Serializable
data class MailComposeContextDto(
    @SerialName("alias_id") val aliasId: String = "",
    @SerialName("alias_address") val aliasAddress: String = "",
    val status: String = "closed",
    val recipients: List<String> = emptyList(),
) {
    // Redacted: field values are never printed.
    override fun toString(): String = "MailComposeContextDto(redacted)"
}
