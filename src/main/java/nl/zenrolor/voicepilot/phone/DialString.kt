package nl.zenrolor.voicepilot.phone

/**
 * A dial string with an optional **dial-pause tag appendix**.
 *
 * Some dials carry a tag after a pause, e.g. `0612345678,,55` dials the
 * number, pauses, then enters tag `55`. The comma count is the pause: one comma is
 * the minimum (~2 s); each *additional* comma extends it by ~2 s. Everything
 * from the first comma onward is the **appendix**.
 */
object DialString {

    /** A dial broken into its head and the optional appendix. */
    data class Parsed(val head: String, val suffix: String?, val pauseMillis: Long)

    /** Minimum dial pause — one comma. */
    const val DEFAULT_PAUSE_MILLIS = 2000L

    /** Each additional comma after the first extends the pause this much (~2 s). */
    const val EXTRA_PAUSE_MILLIS = 2000L

    /** Cap on dial-field length; a dial string plus a short appendix. */
    const val MAX_LENGTH = 40

    /** Keys the pad emits; anything else is ignored. `,` opens an appendix. */
    private const val ALLOWED = "0123456789*#+,"

    /** Append [c], enforcing the keypad set, the `+`-lead rule, and [MAX_LENGTH]. */
    fun append(current: String, c: Char): String {
        if (c !in ALLOWED) return current
        // A + is accepted only as the first key; commas and tag digits come later.
        if (c == '+' && current.isNotEmpty()) return current
        if (current.length >= MAX_LENGTH) return current
        return current + c
    }

    /** Remove the last character. */
    fun backspace(current: String): String = current.dropLast(1)

    /**
     * Split [raw] into head + appendix at the first comma. A string with no comma
     * has no appendix and a zero pause. Otherwise the pause is `~2s` for one comma plus
     * `~2s` per additional comma, and the appendix keeps only digits, `*` and `#`.
     */
    fun parse(raw: String?): Parsed {
        val text = raw.orEmpty()
        val firstComma = text.indexOf(',')
        // With no comma the whole text is the head, there is no suffix, and the pause is zero.
        if (firstComma < 0) return Parsed(text, null, 0L)
        val head = text.substring(0, firstComma)
        // The tail starts at the first comma, so that comma counts toward the pause.
        val tail = text.substring(firstComma)
        val commas = tail.count { it == ',' }
        // Commas and any other characters are dropped; a tail of only commas gives a null suffix
        // but still a pause.
        val suffix = tail.filter { it.isDigit() || it == '*' || it == '#' }.ifEmpty { null }
        // Example: ",,55" has 2 commas, so 2000 + 1 × 2000 = 4000 ms; the coercion keeps the extra
        // term non-negative.
        val pause = DEFAULT_PAUSE_MILLIS + (commas - 1).coerceAtLeast(0) * EXTRA_PAUSE_MILLIS
        return Parsed(head, suffix, pause)
    }

    /** The part search matches on: everything before the first comma, trimmed. */
    fun searchTerm(raw: String?): String = parse(raw).head.trim()
}
