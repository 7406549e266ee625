package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

/** The device credential that pairing returns; [baseUrl] is the server every later call goes to. */
@Serializable
data class PilotCredentials(
    val deviceId: String,
    val credentialId: String,
    val deviceSecret: String,
    val baseUrl: String,
) {
    override fun toString(): String = "PilotCredentials(deviceId=$deviceId, credentialId=$credentialId, secret=***)"
}
