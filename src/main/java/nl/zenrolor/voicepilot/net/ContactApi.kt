package nl.zenrolor.voicepilot.net

/**
 * Request bodies for the native contact endpoint.
 *
 * The bodies are hand-built with [CanonicalJson.field] so the bytes sent over the wire
 * follow a fixed field order.
 */
object ContactApi {

    const val PATH: String = "/api/public/native/contact"

    /** Maximum field lengths. */
    const val MAX_NAME: Int = 120
    const val MAX_PHONE: Int = 32
    const val MAX_EMAIL: Int = 254
    const val MAX_URL: Int = 2048

    /** Body for the `options` action. */
    fun optionsBody(): String = buildString {
        append('{')
        append(CanonicalJson.field("action", "options"))
        append('}')
    }

    /**
     * Body for the `check` action. Each argument is only emitted when it is not blank.
     */
    fun checkBody(
        domain: String?,
        websiteId: String?,
        phone: String?,
        email: String?,
    ): String = buildString {
        append('{')
        // Action always comes first; each later field prepends its own comma, so no trailing comma
        // appears.
        append(CanonicalJson.field("action", "check"))
        // Blank optional values are left out entirely rather than sent as null.
        if (!domain.isNullOrBlank()) {
            // Domain is capped at 253 characters, shorter than the MAX_URL limit used by suggest.
            append(',').append(CanonicalJson.field("domain", domain.trim().take(253)))
        }
        if (!websiteId.isNullOrBlank()) {
            append(',').append(CanonicalJson.field("website_id", websiteId))
        }
        if (!phone.isNullOrBlank()) {
            // Phone is capped at 40 here, looser than the MAX_PHONE limit used by create.
            append(',').append(CanonicalJson.field("phone", phone.trim().take(40)))
        }
        if (!email.isNullOrBlank()) {
            append(',').append(CanonicalJson.field("email", email.trim().take(MAX_EMAIL)))
        }
        append('}')
    }

    /** Body for the `site` action. */
    fun siteBody(url: String): String = buildString {
        append('{')
        append(CanonicalJson.field("action", "site"))
        append(',').append(CanonicalJson.field("url", url.trim().take(MAX_URL)))
        append('}')
    }

    /** Body for the `suggest` action. */
    fun suggestBody(domain: String): String = buildString {
        append('{')
        append(CanonicalJson.field("action", "suggest"))
        append(',').append(CanonicalJson.field("domain", domain.trim().take(MAX_URL)))
        append('}')
    }

    /**
     * Body for the `create` action. All fields are always emitted; empty email/phone and a
     * blank website id are sent as null.
     */
    fun createBody(
        name: String,
        email: String?,
        phone: String?,
        profileId: String,
        websiteId: String? = null,
    ): String = buildString {
        append('{')
        append(CanonicalJson.field("action", "create"))
        append(',').append(CanonicalJson.field("name", name.trim().take(MAX_NAME)))
        // Trim and truncate before the emptiness check, so a whitespace-only email is sent as
        // null.
        append(',').append(CanonicalJson.field("email", email?.trim()?.take(MAX_EMAIL)?.takeIf { it.isNotEmpty() }))
        append(',').append(CanonicalJson.field("phone", phone?.trim()?.take(MAX_PHONE)?.takeIf { it.isNotEmpty() }))
        append(',').append(CanonicalJson.field("profile_id", profileId))
        // The website id is sent untrimmed; only a blank one becomes null.
        append(',').append(CanonicalJson.field("website_id", websiteId?.takeIf { it.isNotBlank() }))
        append('}')
    }
}
