package nl.zenrolor.voicepilot.phone

/**
 * Whether a line's number is known to be public.
 *
 * The default is [UNPROVEN]; only [PROVEN_PUBLIC] lets the number be shown.
 */
enum class NumberVisibility {
    /** The line's number is confirmed public. The only state that
     *  lets the raw number be displayed. */
    PROVEN_PUBLIC,

    /** The line's number is confirmed private. Never displayed. */
    KNOWN_PRIVATE,

    /** No proof either way — the default. The number is hidden. */
    UNPROVEN,
}
