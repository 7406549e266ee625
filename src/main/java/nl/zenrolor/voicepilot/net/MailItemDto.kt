/*
 * Describes one mail message exchanged as JSON through kotlinx.serialization, mapping snake_case
 * keys to Kotlin properties.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string, false,
 * null, or the folder "inbox"; only the sender, subject, cc and bcc fields can hold null.
 */
@Serializable
data class MailItemDto(
    val id: String = "",
    @SerialName("alias_address") val aliasAddress: String = "",
    @SerialName("from_name") val fromName: String? = null,
    @SerialName("from_address") val fromAddress: String? = null,
    val subject: String? = null,
    val preview: String = "",
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("received_at") val receivedAt: String = "",
    val folder: String = "inbox",
    @SerialName("body_text") val bodyText: String = "",
    @SerialName("to_address") val toAddress: String = "",
    @SerialName("cc_address") val ccAddress: String? = null,
    @SerialName("bcc_address") val bccAddress: String? = null,
) {
    // Only the read flag is printed; addresses and content stay out of logs.
    override fun toString(): String = "MailItemDto(read=$isRead)"
}
