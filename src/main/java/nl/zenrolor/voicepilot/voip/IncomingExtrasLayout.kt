package nl.zenrolor.voicepilot.voip

/**
 * Form, in der die Payload eines eingehenden Pushs im Bundle liegt:
 * gar nicht, flach im äußeren Bundle oder in einem genesteten Bundle.
 */
enum class IncomingExtrasLayout {
    NONE, FLAT, NESTED;

    companion object {
        fun of(hasOuter: Boolean, outerHasSessionKey: Boolean, hasNestedBundle: Boolean): IncomingExtrasLayout =
            when {
                // Order matters. A session key in the outer bundle means FLAT even if a nested
                // bundle also exists. With neither, the outer bundle is still read as FLAT.
                !hasOuter -> NONE
                // Sitzungsschlüssel direkt im äußeren Bundle: flache Payload.
                outerHasSessionKey -> FLAT
                // Sonst gewinnt nur ein wirklich genestetes Bundle.
                hasNestedBundle -> NESTED
                else -> FLAT
            }
    }
}
