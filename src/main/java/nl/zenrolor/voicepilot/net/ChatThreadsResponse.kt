/*
 * Serializable holder for a thread list, which defaults to empty when absent from input.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatThreadsResponse(
    val threads: List<ChatThreadDto> = emptyList(),
) {
    /**
     * Reports only the thread count, leaving thread contents out of the string.
     */
    override fun toString(): String = "ChatThreadsResponse(n=${threads.size})"
}
