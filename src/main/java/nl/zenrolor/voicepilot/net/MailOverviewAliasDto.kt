package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One mail alias in the overview; a [status] other than `active` means disabled. */
@Serializable
data class MailOverviewAliasDto(
    val id: String = "",
    @SerialName("alias_address") val aliasAddress: String = "",
    val title: String? = null,
    val subtitle: String? = null,
    val status: String? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    val unread: Int = 0,
    @SerialName("has_customer_card") val hasCustomerCard: Boolean = false,
    val forwarding: Boolean = false,
    @SerialName("is_business") val isBusiness: Boolean = false,
    @SerialName("profile_id") val profileId: String? = null,
    @SerialName("profile_label") val profileLabel: String? = null,
) {
    // Addresses stay out of logs.
    override fun toString(): String = "MailOverviewAliasDto(status=$status, unread=$unread)"
}
