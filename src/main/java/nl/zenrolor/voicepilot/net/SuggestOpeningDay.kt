/*
 * Serializable day entry with a state and interval strings, each defaulting empty when absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestOpeningDay(
    val day: String = "",
    val state: String = "",
    val intervals: List<String> = emptyList()
)
