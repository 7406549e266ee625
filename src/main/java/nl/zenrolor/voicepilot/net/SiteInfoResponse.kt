/*
 * Serializable holder of what is known about a domain, where each property has a default so fields
 * absent from the input decode as false, empty or null.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * Information about a domain, with an optional embedded [panel].
 */
@Serializable
data class SiteInfoResponse(
    val known: Boolean = false,
    val domain: String = "",
    val organisation_id: String? = null,
    val merchant_name: String? = null,
    val title: String? = null,
    val favicon_url: String? = null,
    val canonical_url: String = "",
    val categories: List<String> = emptyList(),
    val domain_verified: Boolean = false,
    val panel: SharePanelDto? = null,
) {
    /**
     * Prints only domain and known, leaving the other fields and the panel out of logs and string
     * output.
     */
    override fun toString(): String = "SiteInfoResponse(domain=$domain, known=$known)"
}
