/*
 * Holds the optional contact channels for one entry; since every field has a default,
 * kotlinx.serialization decodes input that leaves any of them out.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class ChannelActionsDto(
    val callTel: String? = null,
    val mailTo: String? = null,
    val mailViaZenrolor: Boolean = false,
    val whatsappPhone: String? = null,
    val whatsappUsername: String? = null,
    val websiteHref: String? = null,
    val addressLabel: String? = null,
    val dealsMerchant: String? = null,
    val customerCardAliasId: String? = null,
    val publicPagePath: String? = null,
    val chatAvailable: Boolean = false,
) {
    /**
     * Returns only the class name, so printing or logging an instance shows none of the phone,
     * mail, address or identifier values.
     */
    override fun toString(): String = "ChannelActionsDto"
}
