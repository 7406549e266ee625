package nl.zenrolor.voicepilot.phone

/** Composes a [LineDisplay] from a line's carrier, slot, and visibility state (pure). */
object LineDisplayFormatter {

    /** Fallback when neither a carrier name nor a slot is known. */
    const val UNKNOWN_LINE = "Lijn onbekend"

    /** Warning shown when the selected line's number is known to be private. */
    const val PRIVATE_WARNING = "Privé nummer — niet openbaar"

    /** Warning shown when public-number mode is on but the line isn't proven public. */
    const val PUBLIC_UNPROVEN_WARNING = "Openbaarheid van dit nummer is niet vastgesteld"

    /**
     * The identity label: "Carrier · SIM n". Uses 1-based SIM numbering
     * (slot 0 → "SIM 1"). Falls back to the carrier alone, the slot alone,
     * or [UNKNOWN_LINE] as information is missing.
     */
    fun label(carrierName: String?, slotIndex: Int?): String {
        // A blank or whitespace-only carrier name counts as unknown.
        val carrier = carrierName?.trim()?.takeIf { it.isNotEmpty() }
        // Slots are 0-based and shown 1-based: slot 0 gives "SIM 1".
        val slot = slotIndex?.let { "SIM ${it + 1}" }
        return when {
            carrier != null && slot != null -> "$carrier · $slot"
            carrier != null -> carrier
            slot != null -> slot
            else -> UNKNOWN_LINE
        }
    }

    /**
     * Build the full display model. The raw [number] is surfaced only for a
     * [NumberVisibility.PROVEN_PUBLIC] line; private and unproven lines
     * withhold it. A known-private line always carries [PRIVATE_WARNING]; otherwise
     * [PUBLIC_UNPROVEN_WARNING] is set when [requiresPublicNumber] is true but no
     * number can be shown.
     */
    fun of(
        carrierName: String?,
        slotIndex: Int?,
        number: String? = null,
        visibility: NumberVisibility = NumberVisibility.UNPROVEN,
        requiresPublicNumber: Boolean = false,
    ): LineDisplay {
        val label = label(carrierName, slotIndex)
        return when (visibility) {
            NumberVisibility.PROVEN_PUBLIC -> {
                // A proven-public line with a blank number still shows nothing.
                val shown = number?.trim()?.takeIf { it.isNotEmpty() }
                // The warning appears only when a public number was required, since otherwise
                // showing no number is expected.
                if (shown == null) {
                    // Proven public but no number available — warn only when the
                    // caller wanted the number shown.
                    LineDisplay(label, number = null, warning = PUBLIC_UNPROVEN_WARNING.takeIf { requiresPublicNumber })
                } else {
                    LineDisplay(label, number = shown, warning = null)
                }
            }
            // A private line always gets the warning, whether or not a public number was required,
            // and its number is never passed through.
            NumberVisibility.KNOWN_PRIVATE ->
                LineDisplay(label, number = null, warning = PRIVATE_WARNING)
            // An unproven line hides the number; the warning appears only when a public number was
            // required.
            NumberVisibility.UNPROVEN ->
                LineDisplay(label, number = null, warning = PUBLIC_UNPROVEN_WARNING.takeIf { requiresPublicNumber })
        }
    }
}
