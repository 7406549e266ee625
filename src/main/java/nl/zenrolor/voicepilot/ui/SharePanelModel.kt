/*
 * Turns a shared draft plus an optional resolver response into the SharePanelUi the share panel
 * shows, and holds no state. from requires a canonical URL on the draft, then builds a known panel
 * only when the response has a panel whose status is "known"; anything else falls to unknown.
 * known copies the DTO, dropping blank optional strings and categories and filling fallbacks,
 * while unknown sets every flag false and every list empty.
 */
package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.SharePanelDto
import nl.zenrolor.voicepilot.net.SiteInfoResponse

/**
 * View-model, pure (Android-vrij). Vertaalt de API-waarheid + de concept-URL
 * naar wat het paneel toont.
 */
object SharePanelModel {

    /**
     * Used as the verification summary of every unknown result.
     */
    const val UNKNOWN_SUMMARY =
        "Nog niet bekend bij zenroLor. Dit is een kandidaat: geen verificatie, geen organisatie en geen vertrouwen."
    /**
     * Used by unknown, and by known when trust_note is null or blank.
     */
    const val FALLBACK_TRUST_NOTE =
        "Bekend bij zenroLor betekent niet dat jij deze organisatie vertrouwt. Delen maakt nog geen Connectie, alias, recht of capability."

    /**
     * @param draft het concept (uit de share-intent)
     * @param site de resolver-respons — `null` = resolverfout of nog niet geladen → "onbekend"-uitkomst.
     * @return `null` als het concept geen canonieke URL heeft.
     */
    fun from(draft: SharedContent, site: SiteInfoResponse?): SharePanelUi? {
        // With no canonical URL the result is null, even when site is loaded.
        val canonical = draft.canonicalUrl ?: return null
        val p = site?.panel
        // Exact, case-sensitive match, so a status of "Known" or "pending" gives the unknown
        // panel.
        return if (p != null && p.status == "known") known(p) else {
            // Prefers a non-blank panel domain over the draft host; panel domain "" with host
            // "shop.example" gives "shop.example".
            val domain = p?.domain?.takeIf { it.isNotBlank() } ?: draft.host.orEmpty()
            // A blank or missing panel canonical_url falls back to the draft's own.
            unknown(domain, p?.canonical_url?.takeIf { it.isNotBlank() } ?: canonical)
        }
    }

    /**
     * A blank headline becomes the domain.
     */
    private fun known(p: SharePanelDto): SharePanelUi = SharePanelUi(
        status = SharePanelStatus.KNOWN,
        entityType = ShareEntityType.ORGANISATION,
        organisationId = p.organisation_id?.takeIf { it.isNotBlank() },
        headline = p.headline?.takeIf { it.isNotBlank() } ?: p.domain,
        domain = p.domain,
        canonicalUrl = p.canonical_url,
        faviconUrl = p.favicon_url?.takeIf { it.isNotBlank() },
        categories = p.categories.filter { it.isNotBlank() },
        domainVerified = p.domain_verified,
        merchantClaimed = p.merchant_claimed,
        zenrolorConnected = p.zenrolor_connected,
        affiliatePresent = p.affiliate_present,
        facts = p.facts.map { SharePanelFact(it.label, it.value, it.masked) },
        provenTraits = p.proven_traits,
        missingTraits = p.missing_traits,
        verificationSummary = p.verification_summary,
        trustNote = p.trust_note?.takeIf { it.isNotBlank() } ?: FALLBACK_TRUST_NOTE,
        affiliateNote = p.affiliate_note?.takeIf { it.isNotBlank() },
    )

    /**
     * Reports no organisation, favicon, facts or traits.
     */
    private fun unknown(domain: String, canonical: String): SharePanelUi = SharePanelUi(
        status = SharePanelStatus.UNKNOWN,
        entityType = ShareEntityType.UNKNOWN,
        organisationId = null,
        headline = domain,   // domein-als-aanduiding (géén naam, géén organisatie)
        domain = domain,
        canonicalUrl = canonical,
        faviconUrl = null,
        categories = emptyList(),
        domainVerified = false,
        merchantClaimed = false,
        zenrolorConnected = false,
        affiliatePresent = false,
        facts = emptyList(),
        provenTraits = emptyList(),
        missingTraits = emptyList(),
        verificationSummary = UNKNOWN_SUMMARY,
        trustNote = FALLBACK_TRUST_NOTE,
        affiliateNote = null,
    )
}
