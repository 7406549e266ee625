package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/**
 * Response listing the native profiles that may be assigned to a contact. Its own type (not a bare
 * list) so the decode mirrors the `{"profiles": [...]}` envelope.
 */
@Serializable
data class ContactOptionsResponse(
    val profiles: List<NativeProfileOption> = emptyList(),
) {
    /**
     * Prints only the number of profiles, so log lines stay short and list no profile entries.
     */
    override fun toString(): String = "ContactOptionsResponse(profiles=${profiles.size})"
}
