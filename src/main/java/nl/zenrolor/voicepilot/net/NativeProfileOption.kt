package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** A profile that may be assigned to a contact; keys as on the wire. */
@Serializable
data class NativeProfileOption(
    val id: String = "",
    val label: String = "",
    val display_name: String? = null,
    val avatar_url: String? = null,
    val pseudonym: Boolean = false,
    val usage_kind: String? = null,
)
