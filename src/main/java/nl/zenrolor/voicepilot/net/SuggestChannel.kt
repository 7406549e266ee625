/*
 * Serializable suggestion record whose fields all default to empty strings when absent from
 * decoded input.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestChannel(
    val group: String = "",
    val kind: String = "",
    val url: String = ""
)
