package nl.zenrolor.voicepilot.telecom

import nl.zenrolor.voicepilot.phone.DialCountry

/**
 * Pure caller-ID presenter. Turns the raw number handed to the in-call service
 * into a human, scannable display string for the local in-call UI only.
 */
object CallerPresenter {
    const val ANONYMOUS_LABEL = "Anonieme beller"
    const val NO_CONTACT_HINT = "Niet in je contacten"

    /** Strip everything but a leading '+' and digits. Returns null if there are
     *  fewer than 6 digits (e.g. a blank / withheld number). */
    fun normalizeNumber(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        val plus = trimmed.startsWith("+")
        val digits = trimmed.filter { it.isDigit() }
        // Counting only digits means "+31 6 12" with five digits is rejected even though it has
        // separators.
        if (digits.length < 6) return null // too short to be a number (e.g. "Anoniem")
        // Any '+' not at the start is dropped, as are letters and punctuation.
        return if (plus) "+$digits" else digits
    }

    /**
     * Human-format a normalized number for the primary display line.
     *  - International ("+31612345678") -> "+31 612 345 678"
     *  - National ("0612345678")        -> "061 234 5678" (grouping by threes).
     */
    fun formatNumber(raw: String?): String? {
        val normalized = normalizeNumber(raw) ?: return null
        val international = normalized.startsWith("+")
        val body = normalized.removePrefix("+")
        return if (international) {
            // country code as DialCountry knows it, else the first 2 digits; group the rest by 3
            val cc = DialCountry.of(normalized)?.dial?.removePrefix("+") ?: body.take(2)
            val rest = body.drop(cc.length)
            "+${cc} ${group(rest)}".trim()
        } else {
            group(body)
        }
    }

    private fun group(digits: String): String {
        // 0612345678 -> 061 234 5678
        val parts = digits.chunked(3).toMutableList()
        // Avoids a lone trailing digit: 0612345678 chunks to 061 234 567 8, then merges to 061 234
        // 5678.
        if (parts.size > 1 && parts.last().length == 1) {
            // merge a trailing single digit into the previous group
            val last = parts.removeAt(parts.size - 1)
            parts[parts.size - 1] = parts[parts.size - 1] + last
        }
        return parts.joinToString(" ")
    }

    /**
     * Build the display info. Never invents a name: a name is shown only when a
     * non-blank contact name is given. Otherwise the number is shown with a
     * "not in your contacts" hint; a withheld/anonymous number gets the
     * "Anonieme beller" framing.
     */
    fun present(
        rawNumber: String?,
        contactName: String? = null,
        presentable: Boolean = true,
    ): LocalCallerDisplay {
        // A non-presentable number is treated as anonymous even when a raw number is present.
        val formatted = if (presentable) formatNumber(rawNumber) else null
        if (formatted == null) {
            return LocalCallerDisplay(
                primary = ANONYMOUS_LABEL,
                anonymous = true,
            )
        }
        // Names are capped at 60 characters after trimming; a blank name falls back to the number.
        val name = contactName?.trim()?.take(60)?.takeIf { it.isNotBlank() }
        return if (name != null) {
            LocalCallerDisplay(
                primary = name,
                secondary = formatted,
                contactMatched = true,
            )
        } else {
            LocalCallerDisplay(
                primary = formatted,
                secondary = NO_CONTACT_HINT,
            )
        }
    }
}
