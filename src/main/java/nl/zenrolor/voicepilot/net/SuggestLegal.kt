/*
 * Serializable type/value pair whose empty defaults let absent fields still decode.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class SuggestLegal(val type: String = "", val value: String = "")
