package nl.zenrolor.voicepilot.voip

/**
 * Sanitized caller context. Built through {@link #of}, labels that look like a
 * phone number or e-mail address are dropped, so {@link #secondaryLine} carries
 * labels only.
 */
data class VoiceCallerContext(
    val displayName: String,
    val relationshipLabel: String? = null,
    val profileLabel: String? = null,
    val isZenrolor: Boolean = false,
) {
    /** Subtle secondary line under the caller name — label only, no number. */
    val secondaryLine: String?
        get() = listOfNotNull(relationshipLabel?.takeIf { it.isNotBlank() }, profileLabel?.takeIf { it.isNotBlank() })
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")

    companion object {
        // Also rejected as input by safe, so a caller cannot be named after the placeholder
        // itself.
        const val UNKNOWN_LABEL = "Inkomend gesprek"
        private const val SERVER_NEUTRAL_LABEL = "Onbekende beller"

        val UNKNOWN = VoiceCallerContext(displayName = UNKNOWN_LABEL)

        // A plausible phone number / e-mail address anywhere in a label means a
        // value that must not be presented as if it were a name.
        private val NUMBERISH = Regex("""\+?\d[\d\s()\-.]{5,}""")
        private val EMAILISH = Regex("""[^\s@]+@[^\s@]+""")

        private fun safe(value: String?): String? {
            // Runs of whitespace collapse to one space before any check, so "Onbekende\n  beller"
            // still matches the neutral label.
            val clean = value?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            if (clean.isEmpty()) return null
            if (clean.equals(SERVER_NEUTRAL_LABEL, ignoreCase = true)) return null
            if (clean.equals(UNKNOWN_LABEL, ignoreCase = true)) return null
            // Matches a digit followed by six or more digits, spaces, brackets, dashes or dots,
            // e.g. "06 12345"; shorter digit runs such as "Team 42" are kept.
            if (NUMBERISH.containsMatchIn(clean) || EMAILISH.containsMatchIn(clean)) return null
            // Longer labels are cut to 64 characters, not rejected.
            return clean.take(64)
        }

        // Only the exact trustline "zenrolor" marks the caller as Zenrolor; the
        // display name never influences this flag.
        fun of(displayName: String?, relationshipLabel: String?, profileLabel: String?, trustline: String?): VoiceCallerContext {
            // A missing or rejected name discards the labels and trustline too, so the unknown
            // caller is never shown as Zenrolor.
            val name = safe(displayName) ?: return UNKNOWN
            return VoiceCallerContext(
                displayName = name,
                relationshipLabel = safe(relationshipLabel),
                profileLabel = safe(profileLabel),
                isZenrolor = trustline == "zenrolor",
            )
        }
    }
}
