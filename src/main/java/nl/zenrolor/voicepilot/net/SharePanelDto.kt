/*
 * Holds a domain lookup result decoded by kotlinx.serialization. Every field has a default, so a
 * key missing from the JSON becomes "unknown", empty, false or null instead of failing the decode.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * Lookup result for a domain. Field names use snake_case to match the
 * JSON keys exactly.
 */
@Serializable
data class SharePanelDto(
    val status: String = "unknown",
    val entity_type: String = "unknown",
    val organisation_id: String? = null,
    val headline: String = "",
    val domain: String = "",
    val canonical_url: String = "",
    val favicon_url: String? = null,
    val categories: List<String> = emptyList(),
    val domain_verified: Boolean = false,
    val merchant_claimed: Boolean = false,
    val zenrolor_connected: Boolean = false,
    val affiliate_present: Boolean = false,
    val facts: List<SharePanelFactDto> = emptyList(),
    val proven_traits: List<String> = emptyList(),
    val missing_traits: List<String> = emptyList(),
    val verification_summary: String = "",
    val trust_note: String = "",
    val affiliate_note: String? = null,
) {
    /**
     * Replaces the generated data-class text with only domain and status, so logging hides facts,
     * notes and URLs, for example "SharePanelDto(domain=a.nl, status=unknown)".
     */
    override fun toString(): String = "SharePanelDto(domain=$domain, status=$status)"
}
