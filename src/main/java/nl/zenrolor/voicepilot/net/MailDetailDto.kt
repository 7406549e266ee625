/*
 * Models one mail's full detail, decoded by kotlinx.serialization from JSON whose snake_case keys
 * map to properties through SerialName.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes.
 */
@Serializable
data class MailDetailDto(
    val id: String = "",
    @SerialName("from_name") val fromName: String? = null,
    @SerialName("from_address") val fromAddress: String? = null,
    val subject: String? = null,
    @SerialName("received_at") val receivedAt: String = "",
    val body: String = "",
    @SerialName("attachment_names") val attachmentNames: List<String> = emptyList(),
) {
    // Leaves out all field values.
    override fun toString(): String = "MailDetailDto"
}
