/*
 * Serializable context-list wrapper; a missing contexts field decodes as an empty list.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class VoiceContextsResponse(
    val contexts: List<VoiceContextDto> = emptyList(),
) {
    /**
     * Prints only the count, not the context IDs or labels.
     */
    override fun toString(): String = "VoiceContextsResponse(n=${contexts.size})"
}
