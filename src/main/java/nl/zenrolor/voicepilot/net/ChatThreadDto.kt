package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One chat thread as sent by the server. */
@Serializable
data class ChatThreadDto(
    @SerialName("relationship_id") val relationshipId: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("chat_enabled") val chatEnabled: Boolean = false,
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
) {
    // Leaves out the relationship id and display name.
    override fun toString(): String = "ChatThreadDto(enabled=$chatEnabled, unread=$unreadCount)"
}
