/*
 * Holds a device's label plus optional binding, hardware, OS, app and bridge versions.
 */
package nl.zenrolor.voicepilot.net

data class DeviceDescription(
    val label: String,
    val bindingId: String?,
    val brand: String?,
    val model: String?,
    val osVersion: String?,
    val appVersion: String?,
    val bridgeVersion: String?,
)
