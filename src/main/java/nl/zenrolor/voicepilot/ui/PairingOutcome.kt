package nl.zenrolor.voicepilot.ui

/**
 * Resultaat van het koppelen van een code.
 *
 * [paired] = of het koppelen gelukt is, [codeConsumed] = of de gebruikte code is
 * verbruikt, [message] = een optionele melding voor het scherm.
 */
data class PairingOutcome(
    val paired: Boolean,
    val codeConsumed: Boolean,
    val message: String?,
)
