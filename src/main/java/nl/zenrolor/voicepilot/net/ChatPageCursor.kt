/*
 * Marks a page boundary by creation time and id, read from snake_case JSON keys.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPageCursor(
    @SerialName("before_created_at") val beforeCreatedAt: String = "",
    @SerialName("before_id") val beforeId: String = "",
) {
    /**
     * Both field values are left out of the printed text.
     */
    override fun toString(): String = "ChatPageCursor()"
}
