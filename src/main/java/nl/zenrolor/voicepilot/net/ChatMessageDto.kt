/*
 * Models one chat message decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties and filling any missing field with a default. Derived getters turn the raw fields
 * into display text and flags.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: String = "",
    @SerialName("sender_side") val senderSide: String = "user",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val kind: String = "text",
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("thread_root_id") val threadRootId: String? = null,
    @SerialName("thread_title") val threadTitle: String? = null,
    @SerialName("reply_count") val replyCount: Int = 0,
    val reactions: List<ChatReactionDto> = emptyList()
) {
    /**
     * Checks run in order, so a deletion marker hides even a non-blank body, and a non-blank body
     * beats any kind label; unknown kinds with an empty body fall to the generic text.
     */
    val displayText: String
        get() = when {
            deletedAt != null -> "Dit bericht is verwijderd"
            body.isNotBlank() -> body
            kind == "attachment" -> "📎 Bijlage"
            kind == "kryppy" -> "💶 Kryppy"
            kind == "profile_share" -> "👤 Gedeeld profiel"
            kind == "contact_intro" -> "🤝 Contact voorgesteld"
            else -> "Bericht"
        }

    /**
     * True exactly when displayText shows something other than the body itself.
     */
    val isPlaceholder: Boolean
        get() = deletedAt != null || body.isBlank()

    /**
     * Payloads without sender_side get the default "user", so they count as own messages.
     */
    val isOwn: Boolean
        get() = senderSide == "user"

    // Only the sender side is printed, so message contents stay out of logs
    override fun toString(): String = "ChatMessageDto(side=$senderSide)"
}
