package nl.zenrolor.voicepilot.phone

/**
 * Maps a dial string to its country and flag. Pure function, no Android
 * dependency; numbers outside the table resolve to no country.
 *
 * A domestic `0612345678` is canonicalised to `+31612345678` against a default
 * country, so everything compares and matches on one form.
 */
object DialCountry {

    /** A country's ISO code, canonical international dial code, and display flag. */
    data class Country(val iso: String, val dial: String, val flag: String)

    /** ISO 3166-1 ↔ E.164 dial code for the supported countries. */
    private val COUNTRIES: List<Country> = listOf(
        Country("NL", "+31", "🇳🇱"),
        Country("BE", "+32", "🇧🇪"),
        Country("DE", "+49", "🇩🇪"),
        Country("FR", "+33", "🇫🇷"),
        Country("GB", "+44", "🇬🇧"),
        Country("ES", "+34", "🇪🇸"),
        Country("IT", "+39", "🇮🇹"),
        Country("PL", "+48", "🇵🇱"),
        Country("PT", "+351", "🇵🇹"),
        Country("DK", "+45", "🇩🇰"),
        Country("SE", "+46", "🇸🇪"),
        Country("US", "+1", "🇺🇸"),
    )

    /** Canonicalise the head of [raw] (everything before the first comma) to E.164, or null. */
    fun e164(raw: String?, defaultDial: String = "+31"): String? {
        /**
         * Only the head is canonicalised, so a pause tag never leaks into the number; spaces,
         * dashes and brackets are stripped here too.
         */
        val n = DialString.parse(raw).head.filter { it.isDigit() || it == '+' }
        if (n.isEmpty()) return null
        val full = when {
            n.startsWith("+") -> n
            // The international prefix 00 becomes +, so 0031612345678 yields +31612345678.
            n.startsWith("00") -> "+" + n.drop(2)
            // The trunk 0 is replaced by the default dial code: 0612345678 with +31 gives
            // +31612345678.
            n.startsWith("0") -> defaultDial + n.drop(1)
            else -> return null // other no-prefix: can't unambiguously place
        }
        /**
         * E.164 shape: a leading + and a non-zero first digit, then 7 to 15 digits in total;
         * anything else gives null rather than a half-valid number.
         */
        return if (full.matches(Regex("^\\+[1-9][0-9]{6,14}$"))) full else null
    }

    /** The country for [raw], matched on the longest known dial code, or null. */
    fun of(raw: String?, defaultDial: String = "+31"): Country? {
        val n = e164(raw, defaultDial) ?: return null
        // Longest code first, so a three-digit code like +351 is tried before any shorter code
        // that shares its start.
        return COUNTRIES.sortedByDescending { it.dial.length }.firstOrNull { n.startsWith(it.dial) }
    }

    /** Just the flag + dial badge text (e.g. `🇳🇱 +31`), or "" when unknown. */
    fun label(raw: String?, defaultDial: String = "+31"): String =
        of(raw, defaultDial)?.let { "${it.flag} ${it.dial}" } ?: ""

    /** The dial-pause tag appendix of [raw], or null; [DialString] owns that grammar. */
    fun idTag(raw: String?): String? = DialString.parse(raw).suffix
}
