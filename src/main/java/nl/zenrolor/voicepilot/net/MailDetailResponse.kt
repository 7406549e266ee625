/*
 * Wraps one mail detail; mail stays null when the key is absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class MailDetailResponse(
    val mail: MailDetailDto? = null,
)
