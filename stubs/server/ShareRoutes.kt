// Stand-in for the zenroLor server: shares a device hands over for the web app to pick up.
package nl.zenrolor.voicepilot.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import nl.zenrolor.voicepilot.net.ShareApi
import nl.zenrolor.voicepilot.net.ShareHandoffResponse
import nl.zenrolor.voicepilot.ui.SharedIntake
import java.time.Instant

class ShareHandoffs {
    class Handoff(val id: String, val deviceId: String, val text: String, val expiresAt: Instant, val category: String)

    val handoffs = LinkedHashMap<String, Handoff>()
}

val ZenrolorServer.shareHandoffs: ShareHandoffs get() = area { ShareHandoffs() }

/** What the shared text is: an image envelope, contact details (a vCard, an email or a number), a link, else text. */
private fun categoryOf(text: String): String = when {
    text.startsWith(SharedIntake.IMAGE_ENVELOPE_PREFIX) -> "image"
    "BEGIN:VCARD" in text || Regex("""@|\+?\d[\d ()-]{7,}""").containsMatchIn(text) -> "contact"
    Regex("""https?://""", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "link"
    else -> "text"
}

internal fun ZenrolorServer.installShareRoutes() {
    route(ShareApi.PATH, "create") { call ->
        val text = call.req("text")
        // A handoff waits a quarter of an hour for the web app.
        val h = ShareHandoffs.Handoff(newId("share_"), call.deviceId, text, Instant.now().plusSeconds(15 * 60), categoryOf(text))
        shareHandoffs.handoffs[h.id] = h
        enc(ShareHandoffResponse(h.id, h.expiresAt.toString(), h.category))
    }
    areaStates["share_handoffs"] = {
        JsonArray(shareHandoffs.handoffs.values.map { h ->
            buildJsonObject {
                put("handoff_id", h.id); put("device_id", h.deviceId); put("text", h.text)
                put("expires_at", h.expiresAt.toString()); put("category", h.category)
            }
        })
    }
}
