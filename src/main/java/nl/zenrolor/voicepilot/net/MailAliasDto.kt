package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A mail alias in a mail list answer. */
@Serializable
data class MailAliasDto(
    val id: String = "",
    @SerialName("alias_address") val aliasAddress: String = "",
    val status: String? = null,
) {
    /**
     * Only the status is printed; the id and address stay out of logs.
     */
    override fun toString(): String = "MailAliasDto(status=$status)"
}
