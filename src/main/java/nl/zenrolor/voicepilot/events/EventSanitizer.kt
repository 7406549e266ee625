package nl.zenrolor.voicepilot.events

/**
 * Keeps events free of numbers and content: metadata stays flat (string, number, boolean),
 * null values are dropped, phone-number-like strings are dropped and strings are capped.
 */
object EventSanitizer {
    const val MAX_STRING = 120
    const val MAX_KEYS = 40
    /**
     * Digits, spaces and ( ) . / - with an optional leading +; "+31 (0)20-123" matches.
     */
    private val phoneLike = Regex("^\\+?[0-9 ()./-]{6,}$")

    fun sanitize(event: VoiceLabEvent): VoiceLabEvent = event.copy(
        providerCode = event.providerCode?.let(::clean),
        errorCode = event.errorCode?.let(::clean),
        metadata = event.metadata.entries.take(MAX_KEYS).mapNotNull { (k, v) ->
            val value: Any? = when (v) {
                is Boolean, is Int, is Long -> v
                is Number -> v.toDouble().takeIf { it.isFinite() }
                is String -> clean(v)
                else -> null
            }
            // Keys are cut to 60 chars; two long keys sharing that prefix collapse into one, and
            // toMap keeps the later value.
            value?.let { k.take(60) to it }
        }.toMap(),
    )

    /**
     * The digit count spares punctuation-only strings such as "(...)". A match returns null, which
     * drops the value.
     */
    private fun clean(s: String): String? =
        s.takeUnless { phoneLike.matches(it) && it.count(Char::isDigit) >= 6 }?.take(MAX_STRING)
}
