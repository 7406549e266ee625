/*
 * Builds the JSON request bodies for the voice-client endpoint by hand, as strings. Each body
 * starts with an "action" key that names the lifecycle step. Keys are written in a fixed order,
 * and values go through CanonicalJson for quoting. Only the registration body sends device data,
 * protocol version and capabilities. All the other bodies identify the caller by clientId instead.
 */
package nl.zenrolor.voicepilot.voip

import nl.zenrolor.voicepilot.net.CanonicalJson

/**
 * Request bodies for the voice-client lifecycle endpoint at {@link #PATH}.
 */
object VoiceClientApi {
    const val PATH = "/api/public/native/voice-client"

    /** Registration body; {@code push_provider} is always {@code fcm}. */
    fun registerBody(deviceId: String?, appVersion: String, pushToken: String?, platform: String = "android"): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "register")).append(',')
            append(CanonicalJson.field("device_id", deviceId)).append(',')
            append(CanonicalJson.field("platform", platform)).append(',')
            append(CanonicalJson.field("app_version", appVersion)).append(',')
            // protocol_version is appended as the bare digit 1 rather than through field, so it
            // goes out as a JSON number, not a string.
            append(CanonicalJson.quote("protocol_version")).append(':').append(1).append(',')
            append(CanonicalJson.quote("capabilities")).append(':')
            // Each capability is quoted and joined into an array, so a list of x and y becomes
            // ["x","y"], and an empty list becomes [].
            append(VoiceProtocol.CAPABILITIES.joinToString(",", "[", "]") { CanonicalJson.quote(it) }).append(',')
            append(CanonicalJson.field("push_provider", "fcm")).append(',')
            // This is the last entry, so it gets no trailing comma; any key added after it needs a
            // comma appended here first.
            append(CanonicalJson.field("push_token", pushToken))
            append('}')
        }

    fun heartbeatBody(clientId: String, pushToken: String?, appVersion: String?): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "heartbeat")).append(',')
            append(CanonicalJson.field("client_id", clientId)).append(',')
            append(CanonicalJson.field("push_token", pushToken)).append(',')
            append(CanonicalJson.field("app_version", appVersion))
            append('}')
        }

    fun revokeBody(clientId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "revoke")).append(',')
            append(CanonicalJson.field("client_id", clientId))
            append('}')
        }

    /** Request a client token for this client. */
    fun clientTokenBody(clientId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "client_token")).append(',')
            append(CanonicalJson.field("client_id", clientId))
            append('}')
        }

    /** Tell the tenant the session is over, with its outcome. */
    fun sessionReleaseBody(clientId: String, voiceSessionId: String, outcome: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "session_release")).append(',')
            append(CanonicalJson.field("client_id", clientId)).append(',')
            append(CanonicalJson.field("voice_session_id", voiceSessionId)).append(',')
            // outcome is written exactly as the caller passes it; no set of allowed values is
            // checked in this builder.
            append(CanonicalJson.field("outcome", outcome))
            append('}')
        }

    /** Claim a voice session for this client. */
    fun sessionClaimBody(clientId: String, voiceSessionId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "session_claim")).append(',')
            append(CanonicalJson.field("client_id", clientId)).append(',')
            append(CanonicalJson.field("voice_session_id", voiceSessionId))
            append('}')
        }
}
