// Stand-in for the zenroLor server: voice clients (a device's push-registered VoIP endpoints), their
// transport tokens, and voice sessions that the server rings through a push and the client claims
// and releases. Pushes the server would send through FCM/Twilio land in an outbox per push token.
package nl.zenrolor.voicepilot.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import nl.zenrolor.voicepilot.net.VoiceClientRegistration
import nl.zenrolor.voicepilot.net.VoiceClientToken
import nl.zenrolor.voicepilot.net.VoiceSessionClaim
import nl.zenrolor.voicepilot.net.VoiceSessionDisplay
import nl.zenrolor.voicepilot.voip.VoiceClientApi
import java.net.URLEncoder
import java.time.Instant

class VoiceClients {
    class Client(
        val clientId: String, val deviceId: String, val platform: String?, val appVersion: String?,
        val capabilities: List<String>, var pushToken: String?,
    ) {
        val identity get() = "client_$clientId"
        var accessToken: String? = null
        var heartbeats = 0
        var revoked = false
    }

    class Session(
        val id: String, val deviceId: String, val direction: String, val display: VoiceSessionDisplay,
        val callSid: String,
    ) {
        var state = "ringing" // ringing -> claimed -> released; ringing or claimed -> cancelled
        var claimedBy: String? = null
        var outcome: String? = null
    }

    val clients = LinkedHashMap<String, Client>()
    val sessions = LinkedHashMap<String, Session>()
    /** Push token -> the data of pushes sent to it, oldest first, until taken. */
    val outbox = LinkedHashMap<String, MutableList<Map<String, String>>>()
    val deliveries = HashSet<String>()
}

val ZenrolorServer.voiceClients: VoiceClients get() = area { VoiceClients() }

// ---- admin, in-process ----------------------------------------------------------------------

/**
 * A voice session for [deviceId], rung at once: each live client of the device with a push token
 * gets an invite push carrying the session id. Returns the session id.
 */
fun ZenrolorServer.createVoiceSession(
    deviceId: String,
    direction: String = "incoming",
    displayName: String? = null,
    relationshipLabel: String? = null,
    profileLabel: String? = null,
    avatarUrl: String? = null,
    trustline: String? = "zenrolor",
): String = synchronized(this) {
    val s = VoiceClients.Session(
        newId("vs_"), deviceId, direction,
        VoiceSessionDisplay(displayName, relationshipLabel, profileLabel, trustline, avatarUrl), newId("CA", 16),
    )
    voiceClients.sessions[s.id] = s
    liveClients(deviceId).forEach { push(it, invitePush(s, it, "twilio.voice.call")) }
    s.id
}

/** The caller gave up before the session was claimed: clients get a cancel push. */
fun ZenrolorServer.cancelVoiceSession(sessionId: String) = synchronized(this) {
    val s = voiceClients.sessions[sessionId] ?: throw Refused(404, "not_found")
    // Claimed but not yet released still rings on the phone, so it can still be cancelled.
    if (s.state != "ringing" && s.state != "claimed") throw Refused(409, "session_${s.state}")
    s.state = "cancelled"
    settleRecent(s)
    liveClients(s.deviceId).forEach { push(it, invitePush(s, it, "twilio.voice.cancel")) }
}

/** Sends a push-health probe to [clientId]; the app answers it with a heartbeat. */
fun ZenrolorServer.probePushHealth(clientId: String): String = synchronized(this) {
    val c = voiceClients.clients[clientId] ?: throw Refused(404, "unknown_client")
    val nonce = newId("ph_")
    push(c, mapOf("type" to "push_health", "v" to "1", "nonce" to nonce, "client_id" to clientId))
    nonce
}

/** Takes (and clears) the pushes sent to [pushToken]. */
fun ZenrolorServer.takePushes(pushToken: String): List<Map<String, String>> = synchronized(this) {
    voiceClients.outbox.remove(pushToken).orEmpty()
}

private fun ZenrolorServer.liveClients(deviceId: String) =
    voiceClients.clients.values.filter { it.deviceId == deviceId && !it.revoked && !it.pushToken.isNullOrBlank() }

private fun ZenrolorServer.push(c: VoiceClients.Client, data: Map<String, String>) {
    voiceClients.outbox.getOrPut(c.pushToken ?: return) { ArrayList() } += data
}

private fun invitePush(s: VoiceClients.Session, c: VoiceClients.Client, type: String) = mapOf(
    "twi_message_type" to type,
    "twi_call_sid" to s.callSid,
    "twi_from" to "client:zenrolor",
    "twi_to" to c.identity,
    "twi_params" to "voiceSessionId=" + URLEncoder.encode(s.id, Charsets.UTF_8),
)

// ---- routes ---------------------------------------------------------------------------------

internal fun ZenrolorServer.installVoiceClientRoutes() {
    val p = VoiceClientApi.PATH
    fun client(call: Call): VoiceClients.Client {
        val c = voiceClients.clients[call.req("client_id")]?.takeIf { it.deviceId == call.deviceId }
            ?: throw Refused(404, "unknown_client")
        if (c.revoked) throw Refused(410, "client_revoked")
        return c
    }
    fun token(c: VoiceClients.Client): VoiceClientToken {
        c.accessToken = secret()
        return VoiceClientToken(c.accessToken!!, c.identity, Instant.now().plusSeconds(3600).toString())
    }

    route(p, "register") { call ->
        if (call.str("device_id") != call.deviceId) throw Refused(403, "device_mismatch")
        if (call.str("push_provider") != "fcm") throw Refused(400, "unsupported_push_provider")
        val caps = (call.body["capabilities"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val c = VoiceClients.Client(newId("vc_"), call.deviceId, call.str("platform"), call.str("app_version"),
            caps, call.str("push_token"))
        voiceClients.clients[c.clientId] = c
        enc(VoiceClientRegistration(c.clientId))
    }
    route(p, "heartbeat") { call ->
        val c = client(call)
        // No token in the heartbeat keeps the known one.
        call.str("push_token")?.takeIf { it.isNotBlank() }?.let { c.pushToken = it }
        c.heartbeats++
        ok()
    }
    route(p, "client_token") { call -> enc(token(client(call))) }
    route(p, "revoke") { call ->
        client(call).revoked = true
        ok()
    }
    route(p, "session_claim") { call ->
        val c = client(call)
        val s = voiceClients.sessions[call.req("voice_session_id")]?.takeIf { it.deviceId == call.deviceId }
            ?: throw Refused(404, "session_not_found")
        when {
            s.state == "cancelled" || s.state == "released" -> throw Refused(410, "session_ended")
            s.claimedBy != null && s.claimedBy != c.clientId -> throw Refused(409, "already_claimed")
        }
        s.state = "claimed"
        s.claimedBy = c.clientId
        val t = token(c)
        enc(VoiceSessionClaim(s.id, s.state, s.direction, t.accessToken, c.identity, t.expiresAt, s.display))
    }
    route(p, "session_release") { call ->
        val c = client(call)
        val s = voiceClients.sessions[call.req("voice_session_id")]?.takeIf { it.claimedBy == c.clientId }
            ?: throw Refused(404, "session_not_found")
        // A repeated release keeps the first outcome; a cancelled session stays cancelled.
        if (s.outcome == null) s.outcome = call.req("outcome")
        if (s.state == "claimed") s.state = "released"
        settleRecent(s)
        ok()
    }
    // Voice test: ring this device; one line per registered client of the device.
    route(p, "deliver") { call ->
        if (!voiceClients.deliveries.add(call.req("jti"))) throw Refused(409, "replayed")
        val title = call.str("voice_title") ?: call.str("title")
        val all = voiceClients.clients.values.filter { it.deviceId == call.deviceId && !it.revoked }
        val session = if (all.any { !it.pushToken.isNullOrBlank() }) {
            createVoiceSession(call.deviceId, displayName = title)
        } else {
            null
        }
        val lines = all.map { c ->
            buildJsonObject {
                put("client_id", c.clientId)
                put("platform", c.platform)
                if (c.pushToken.isNullOrBlank()) {
                    put("status", "failed"); put("error", "no_push_token")
                } else {
                    put("status", "pushed"); put("voice_session_id", session)
                }
            }
        }
        buildJsonObject {
            put("voice_session_id", session)
            put("status", if (session != null) "ringing" else "no_client")
            put("lines", JsonArray(lines))
        }
    }

    admin("/admin/voice-session") { b ->
        val id = createVoiceSession(
            b.str("device_id") ?: throw Refused(400, "invalid_body"), b.str("direction") ?: "incoming",
            b.str("display_name"), b.str("relationship_label"), b.str("profile_label"), b.str("avatar_url"),
            b.str("trustline") ?: "zenrolor",
        )
        buildJsonObject { put("voice_session_id", id) }
    }
    admin("/admin/voice-session/cancel") { b -> cancelVoiceSession(b.str("voice_session_id") ?: ""); ok() }
    admin("/admin/push-health") { b -> buildJsonObject { put("nonce", probePushHealth(b.str("client_id") ?: "")) } }
    admin("/admin/pushes") { b ->
        JsonArray(takePushes(b.str("push_token") ?: "").map { m -> JsonObject(m.mapValues { JsonPrimitive(it.value) }) })
    }
    areaStates["voice_clients"] = {
        JsonArray(voiceClients.clients.values.map { c ->
            buildJsonObject {
                put("client_id", c.clientId); put("device_id", c.deviceId); put("platform", c.platform)
                put("app_version", c.appVersion); put("push_token", c.pushToken); put("heartbeats", c.heartbeats)
                put("revoked", c.revoked); put("capabilities", JsonArray(c.capabilities.map { JsonPrimitive(it) }))
            }
        })
    }
    areaStates["voice_sessions"] = {
        JsonArray(voiceClients.sessions.values.map { s ->
            buildJsonObject {
                put("voice_session_id", s.id); put("device_id", s.deviceId); put("direction", s.direction)
                put("state", s.state); put("claimed_by", s.claimedBy); put("outcome", s.outcome)
                put("display_name", s.display.displayName)
            }
        })
    }
}
