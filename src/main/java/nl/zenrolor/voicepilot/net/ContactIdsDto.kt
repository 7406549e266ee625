/*
 * Serializable pair of optional contact identifiers, each null when missing from input.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class ContactIdsDto(
    val belId: String? = null,
    val mailAlias: String? = null,
)
