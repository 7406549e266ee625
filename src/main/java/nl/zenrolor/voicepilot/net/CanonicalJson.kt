package nl.zenrolor.voicepilot.net

/**
 * Deterministic JSON emitter. Keys are written in exactly the order the call
 * site lists them, and nothing is HTML-escaped. The wire uses only flat objects
 * and arrays of flat objects, so this small emitter is all that is needed.
 */
object CanonicalJson {
    /** A JSON string literal: `"`, `\`, and control characters escaped; all else verbatim. */
    fun quote(value: String): String {
        // Capacity of length + 2 covers the two quotes; escapes only grow the buffer.
        val sb = StringBuilder(value.length + 2).append('"')
        for (ch in value) {
            when {
                ch == '"' -> sb.append("\\\"")
                ch == '\\' -> sb.append("\\\\")
                ch == '\b' -> sb.append("\\b")
                ch == '\u000C' -> sb.append("\\f")
                ch == '\n' -> sb.append("\\n")
                ch == '\r' -> sb.append("\\r")
                ch == '\t' -> sb.append("\\t")
                ch.code < 0x20 -> sb.append("\\u%04x".format(ch.code))
                else -> sb.append(ch)
            }
        }
        return sb.append('"').toString()
    }

    /** `"key":"value"` — `value` is quoted as a JSON string, `null` renders as `null`. */
    fun field(key: String, value: String?): String = quote(key) + ":" + (value?.let { quote(it) } ?: "null")

    /** Encodes a scalar leaf: strings are escaped, booleans/numbers render bare. */
    fun scalar(value: Any?): String = when (value) {
        // Whole doubles render without a fraction, so 3.0 becomes 3 and 2.5 stays 2.5; a Float is
        // widened first and takes the same path.
        null -> "null"
        is String -> quote(value)
        is Boolean -> value.toString()
        is Int, is Long -> value.toString()
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is Float -> scalar(value.toDouble())
        else -> quote(value.toString())
    }

    /**
     * A flat JSON object from an ordered map — key order is the map's iteration
     * order, never re-sorted.
     */
    fun obj(map: Map<String, Any?>): String =
        map.entries.joinToString(",", "{", "}") { "${quote(it.key)}:${scalar(it.value)}" }
}
