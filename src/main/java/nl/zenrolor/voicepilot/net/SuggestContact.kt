/*
 * Serializable suggestion record; label defaults to null, other fields to empty strings when
 * absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestContact(
    val type: String = "",
    val value: String = "",
    val label: String? = null,
    val confidence: String = ""
)
