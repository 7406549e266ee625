/*
 * Holds one recent call decoded from server JSON with kotlinx.serialization, mapping snake_case
 * keys through SerialName; every field has a default, so a missing key decodes to an empty string,
 * null, empty list, "incoming" or "in_progress".
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A recent call as reported by the server. */
@Serializable
data class VoiceRecentDto(
    val id: String = "",
    @SerialName("relationship_id") val relationshipId: String? = null,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("profile_label") val profileLabel: String? = null,
    val direction: String = "incoming",
    val outcome: String = "in_progress",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
    val provenance: List<String> = emptyList(),
) {
    /**
     * Replaces the data-class toString with one that prints only direction and outcome, so id,
     * display name, profile label, start time, duration and provenance are left out of any string
     * built from this object.
     */
    override fun toString(): String = "VoiceRecentDto(dir=$direction, outcome=$outcome)"
}
