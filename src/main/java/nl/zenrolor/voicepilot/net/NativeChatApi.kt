/*
 * Builds the JSON request bodies for the chat calls, plus a path constant, emoji lists and a
 * send-error mapper. Every body carries an "action" key that selects the operation, and every body
 * except the thread list also carries "relationship_id". sendThreadBody reuses sendBody and adds
 * the thread root. The builders share no state, so they can be called in any order.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Request-body-bouwers voor de native chat-endpoint.
 */
object NativeChatApi {
    const val PATH = "/api/public/native/chat"

    /**
     * De snelkeuze-emojis voor reacties.
     */
    val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

    /**
     * De volledige emojikiezer.
     */
    val PICKER: List<String> = listOf(
        "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🙂", "😉", "😊", "😍", "😘", "😎",
        "🤔", "😐", "😴", "😢", "😭", "😡", "😮", "🥳", "🤝",
        "👍", "👎", "👏", "🙏", "💪", "👋",
        "❤️", "💙", "🔥", "✨", "🎉",
        "✅", "❌", "⚠️", "📎", "📞", "💬", "☕",
    )

    fun threadsBody(): JsonObject = buildJsonObject { put("action", JsonPrimitive("threads")) }

    fun messagesBody(relationshipId: String, cursor: ChatPageCursor? = null): JsonObject =
        buildJsonObject {
            put("action", JsonPrimitive("messages"))
            put("relationship_id", JsonPrimitive(relationshipId))
            // With no cursor, neither "before_*" key is sent. With a cursor, both keys are always
            // sent together, taken from that one cursor.
            if (cursor != null) {
                put("before_created_at", JsonPrimitive(cursor.beforeCreatedAt))
                put("before_id", JsonPrimitive(cursor.beforeId))
            }
        }

    fun sendBody(relationshipId: String, body: String): JsonObject = buildJsonObject {
        put("action", JsonPrimitive("send"))
        put("relationship_id", JsonPrimitive(relationshipId))
        put("body", JsonPrimitive(body))
    }

    /** De `thread_root_id` wijst naar het wortelbericht van de thread. */
    fun threadBody(relationshipId: String, rootId: String): JsonObject = buildJsonObject {
        put("action", JsonPrimitive("thread"))
        put("relationship_id", JsonPrimitive(relationshipId))
        put("thread_root_id", JsonPrimitive(rootId))
    }

    /**
     * Zonder [rootId] een gewoon bericht, met [rootId] een antwoord in die thread.
     */
    fun sendThreadBody(relationshipId: String, body: String, rootId: String?): JsonObject =
        if (rootId == null) sendBody(relationshipId, body)
        else buildJsonObject {
            // Copying every entry of sendBody keeps "action" as "send", so a threaded reply
            // differs from a plain send only by the extra "thread_root_id" key.
            sendBody(relationshipId, body).forEach { (key, value) -> put(key, value) }
            put("thread_root_id", JsonPrimitive(rootId))
        }

    /**
     * Actie op één bericht; `emoji` gaat alleen mee als die is opgegeven.
     */
    fun messageActionBody(action: String, relationshipId: String, messageId: String, emoji: String? = null): JsonObject = buildJsonObject {
        put("action", JsonPrimitive(action))
        put("relationship_id", JsonPrimitive(relationshipId))
        put("message_id", JsonPrimitive(messageId))
        // A null emoji leaves the key out entirely instead of sending a JSON null.
        if (emoji != null) put("emoji", JsonPrimitive(emoji))
    }

    fun readBody(relationshipId: String): JsonObject = buildJsonObject {
        put("action", JsonPrimitive("read"))
        put("relationship_id", JsonPrimitive(relationshipId))
    }

    /**
     * Foutmelding voor de gebruiker bij een mislukte verzending, op basis van [code].
     */
    fun sendError(code: String?): String = when (code) {
        "invalid_body" -> "Dit bericht kan niet worden verstuurd."
        "http_403" -> "Chatten is voor dit contact niet toegestaan."
        else -> "Versturen is niet gelukt."
    }
}
