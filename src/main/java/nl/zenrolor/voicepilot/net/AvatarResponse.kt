package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Avatar state with an optional preview URL. */
@Serializable
data class AvatarResponse(
    @SerialName("has_avatar") val hasAvatar: Boolean = false,
    @SerialName("preview_url") val previewUrl: String? = null,
)
