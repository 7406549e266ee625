/*
 * Decodes one page of chat messages; a missing messages key yields an empty list and a missing
 * next_cursor yields null.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessagesResponse(
    val messages: List<ChatMessageDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: ChatPageCursor? = null,
) {
    /**
     * Only the message count is printed, never message contents.
     */
    override fun toString(): String = "ChatMessagesResponse(n=" + messages.size + ")"
}
