package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Caller's own outbound display and Call-ID fields.
 *
 * Every field is optional.
 */
@Serializable
data class MyContactIdsDto(
    @SerialName("outgoing_e164") val outgoingE164: String? = null,
    @SerialName("outgoing_display") val outgoingDisplay: String? = null,
    @SerialName("call_id_e164") val callIdE164: String? = null,
    @SerialName("id_tag") val idTag: String? = null,
    @SerialName("reserved_tag") val reservedTag: String? = null,
    @SerialName("call_id_share") val callIdShare: String? = null,
    @SerialName("mail_alias") val mailAlias: String? = null,
    @SerialName("mail_alias_enabled") val mailAliasEnabled: Boolean = false,
) {
    // Hand-written so the field values never appear in the string form.
    override fun toString(): String =
        "MyContactIdsDto(redacted)"
}
