/*
 * Serializable pairing result with device and credential fields, where schema_version is 1 when
 * absent.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.Serializable

@Serializable
data class PairingResponse(
    val device_id: String,
    val credential_id: String,
    val device_secret: String,
    val schema_version: Int = 1,
)
