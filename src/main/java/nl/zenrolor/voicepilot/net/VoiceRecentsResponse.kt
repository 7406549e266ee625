package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * A missing recents field decodes to an empty list, not an error.
 */
@Serializable
data class VoiceRecentsResponse(
    val recents: List<VoiceRecentDto> = emptyList(),
) {
    // Shows only the number of entries, not their contents.
    override fun toString(): String = "VoiceRecentsResponse(n=" + recents.size + ")"
}
