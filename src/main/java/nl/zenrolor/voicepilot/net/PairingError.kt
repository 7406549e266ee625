/*
 * Serializable error body whose error text stays null when the field is absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class PairingError(
    val error: String? = null,
)
