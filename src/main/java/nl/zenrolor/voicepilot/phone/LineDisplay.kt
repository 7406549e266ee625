package nl.zenrolor.voicepilot.phone

/**
 * The dialer's "which line is this" surface, resolved to display-ready strings.
 *
 * Built from the selected SIM (carrier + slot) and, only when the line's number
 * has been *proven* public, the number itself.
 */
data class LineDisplay(
    /** Identity label: carrier plus SIM position. */
    val label: String,
    /** The number, only when proven public; null otherwise. */
    val number: String?,
    /** Notice about the line's visibility, or null when there is none. */
    val warning: String?,
)
