/*
 * Serializable response with a consumed flag that is false when the field is missing.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class OneShotConsumeResponse(
    val consumed: Boolean = false,
)
