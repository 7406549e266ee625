package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Display metadata for a voice session; every field is optional.
 */
@Serializable
data class VoiceSessionDisplay(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("relationship_label") val relationshipLabel: String? = null,
    @SerialName("profile_label") val profileLabel: String? = null,
    val trustline: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
