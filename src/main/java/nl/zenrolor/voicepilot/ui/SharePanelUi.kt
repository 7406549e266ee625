package nl.zenrolor.voicepilot.ui

/**
 * The share panel's state: the look-up `status`, the entity's identity and verification signals,
 * and the consumer-facing `trustNote`.
 */
data class SharePanelUi(
    val status: SharePanelStatus,
    val entityType: ShareEntityType,
    val organisationId: String?,
    val headline: String,
    val domain: String,
    val canonicalUrl: String,
    val faviconUrl: String?,
    val categories: List<String>,
    val domainVerified: Boolean,
    val merchantClaimed: Boolean,
    val zenrolorConnected: Boolean,
    val affiliatePresent: Boolean,
    val facts: List<SharePanelFact>,
    /** Traits the entity has proven. */
    val provenTraits: List<String>,
    /** Traits the entity does NOT have, listed alongside what it has. */
    val missingTraits: List<String>,
    val verificationSummary: String,
    /** The consumer-facing trust line. */
    val trustNote: String,
    val affiliateNote: String?
) {
    /** True only when the entity is recognised. */
    val known: Boolean get() = status == SharePanelStatus.KNOWN

    /** The Verified-Domain marker shows ONLY for a recognised, domain-verified entity. */
    val showsVerifiedDomain: Boolean get() = known && domainVerified

    /**
     * Prints only the domain and status, so logging a panel leaves out the URLs, organisation id,
     * notes and trait lists. Any field added here will show up wherever the panel is logged or
     * interpolated into a string, in place of the generated data-class form.
     */
    override fun toString(): String = "SharePanelUi(domain=$domain, status=$status)"
}
