/*
 * Serializable contact-list wrapper; a missing contacts field decodes as an empty list.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class VoiceContactsResponse(
    val contacts: List<VoiceContactDto> = emptyList(),
) {
    /**
     * Prints only the item count.
     */
    override fun toString(): String = "VoiceContactsResponse(n=${contacts.size})"
}
