/*
 * Serializable wrapper holding a week of SuggestOpeningDay entries, empty when the field is
 * absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestOpeningHours(val week: List<SuggestOpeningDay> = emptyList())
