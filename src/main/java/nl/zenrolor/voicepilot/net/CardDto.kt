package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One customer card. `data` is the card payload; `label` is an optional note.
 * `siteUrl` and `label` may be null.
 */
@Serializable
data class CardDto(
    val id: String = "",
    val source: String = "standalone",
    val brand: String = "",
    @SerialName("site_url") val siteUrl: String? = null,
    @SerialName("customer_card_type") val type: String = "barcode",
    @SerialName("customer_card_data") val data: String = "",
    @SerialName("customer_card_label") val label: String? = null,
) {
    // Prints only the type, never the card data.
    override fun toString(): String = "CardDto(type=$type)"
}
